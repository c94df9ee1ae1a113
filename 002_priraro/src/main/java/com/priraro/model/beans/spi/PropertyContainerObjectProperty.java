package com.priraro.model.beans.spi;

import com.priraro.model.beans.ObjectProperty;
import com.priraro.model.beans.ValueReference;
import com.priraro.model.reflection.Type;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A property of a generated bean. Instances made by the factory keep the value in their
 * {@link PropertyContainer}; other instances go through the getter and the setter (if any).
 */
public abstract class PropertyContainerObjectProperty implements ObjectProperty {
  private final String name;
  private final String description;
  private final boolean required;
  private final Type<?> type;
  private final Method getter;
  private final Method setter;

  protected PropertyContainerObjectProperty(String name, String description, boolean required,
      Type<?> ownerType, String getterName, String setterName) throws NoSuchMethodException {
    this.name = name;
    this.description = description;
    this.required = required;
    this.getter = ownerType.getUnderlyingType().getMethod(getterName);
    this.type = ownerType.resolveReturnType(getter);
    this.setter = setterName == null ? null
        : ownerType.getUnderlyingType().getMethod(setterName, getter.getReturnType());
  }

  /** The container of an instance made by the factory. */
  protected abstract PropertyContainer getContainer(Object target);

  /** Whether the instance was made by the factory. */
  protected abstract boolean hasContainer(Object target);

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public Type<?> getType() {
    return type;
  }

  @Override
  public Object get(Object instance) {
    if (hasContainer(instance)) {
      return getContainer(instance).get(name);
    }
    return invoke(getter, instance);
  }

  @Override
  public void set(Object instance, Object value) {
    if (hasContainer(instance)) {
      getContainer(instance).set(name, value);
    } else if (setter != null) {
      invoke(setter, instance, value);
    } else {
      throw new UnsupportedOperationException("Property " + name + " is read-only");
    }
  }

  @Override
  public boolean supportsReferences() {
    return false;
  }

  @Override
  public ValueReference<?> getReference(Object instance) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void setReference(Object instance, ValueReference<?> value) {
    throw new UnsupportedOperationException();
  }

  private static Object invoke(Method m, Object target, Object... args) {
    try {
      return m.invoke(target, args);
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    } catch (InvocationTargetException e) {
      throw new IllegalStateException(e.getCause());
    }
  }
}
