package com.priraro.model.reflection;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Java type with its type arguments resolved, e.g. {@code List<String>}.
 */
public final class Type<T> {
  public static final Type<Boolean> BOOLEAN = from(boolean.class);
  public static final Type<Character> CHARACTER = from(char.class);
  public static final Type<Byte> BYTE = from(byte.class);
  public static final Type<Short> SHORT = from(short.class);
  public static final Type<Integer> INTEGER = from(int.class);
  public static final Type<Long> LONG = from(long.class);
  public static final Type<Float> FLOAT = from(float.class);
  public static final Type<Double> DOUBLE = from(double.class);

  private static final Map<Class<?>, Object> ZEROS = new HashMap<>();

  static {
    ZEROS.put(boolean.class, Boolean.FALSE);
    ZEROS.put(char.class, (char) 0);
    ZEROS.put(byte.class, (byte) 0);
    ZEROS.put(short.class, (short) 0);
    ZEROS.put(int.class, 0);
    ZEROS.put(long.class, 0L);
    ZEROS.put(float.class, 0f);
    ZEROS.put(double.class, 0d);
  }

  private final Class<T> underlying;
  private final List<Type<?>> typeArguments;

  private Type(Class<T> underlying, List<Type<?>> typeArguments) {
    this.underlying = underlying;
    this.typeArguments = Collections.unmodifiableList(typeArguments);
  }

  public static <T> Type<T> from(Class<T> clazz) {
    return new Type<T>(clazz, new ArrayList<Type<?>>());
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Type<?> from(java.lang.reflect.Type type, Map<TypeVariable<?>, Type<?>> bindings) {
    if (type instanceof Class) {
      return from((Class) type);
    } else if (type instanceof ParameterizedType) {
      List<Type<?>> args = new ArrayList<>();
      for (java.lang.reflect.Type arg : ((ParameterizedType) type).getActualTypeArguments()) {
        args.add(from(arg, bindings));
      }
      return new Type((Class) ((ParameterizedType) type).getRawType(), args);
    } else if (type instanceof WildcardType) {
      return from(((WildcardType) type).getUpperBounds()[0], bindings);
    } else if (type instanceof TypeVariable) {
      Type<?> bound = bindings.get(type);
      return bound != null ? bound : from(((TypeVariable<?>) type).getBounds()[0], bindings);
    } else if (type instanceof GenericArrayType) {
      Type<?> component = from(((GenericArrayType) type).getGenericComponentType(), bindings);
      return from(java.lang.reflect.Array.newInstance(component.underlying, 0).getClass());
    }
    throw new IllegalArgumentException("Unsupported type " + type);
  }

  /** The raw class. */
  public Class<T> getUnderlyingType() {
    return underlying;
  }

  /** The element type of an array type, else null. */
  public Type<?> getComponentType() {
    return underlying.isArray() ? from(underlying.getComponentType()) : null;
  }

  public List<Type<?>> getTypeArguments() {
    return typeArguments;
  }

  /**
   * This type seen as one of its supertypes, with the supertype's arguments resolved, e.g.
   * {@code ArrayList<String>} as {@code List} gives {@code List<String>}; null if not a subtype.
   */
  @SuppressWarnings("unchecked")
  public <S> Type<S> asType(Class<S> superType) {
    if (!superType.isAssignableFrom(underlying)) {
      return null;
    }
    if (superType == underlying) {
      return (Type<S>) this;
    }
    Map<TypeVariable<?>, Type<?>> bindings = bindings();
    List<java.lang.reflect.Type> supers = new ArrayList<>();
    if (underlying.getGenericSuperclass() != null) {
      supers.add(underlying.getGenericSuperclass());
    }
    Collections.addAll(supers, underlying.getGenericInterfaces());
    for (java.lang.reflect.Type s : supers) {
      Type<?> resolved = from(s, bindings);
      Type<S> found = resolved.asType(superType);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /** The return type of a method of this type, with this type's arguments applied. */
  public Type<?> resolveReturnType(Method method) {
    Type<?> owner = asType(method.getDeclaringClass());
    return from(method.getGenericReturnType(), owner != null ? owner.bindings() : bindings());
  }

  private Map<TypeVariable<?>, Type<?>> bindings() {
    Map<TypeVariable<?>, Type<?>> bindings = new HashMap<>();
    TypeVariable<?>[] vars = underlying.getTypeParameters();
    for (int i = 0; i < vars.length && i < typeArguments.size(); i++) {
      bindings.put(vars[i], typeArguments.get(i));
    }
    return bindings;
  }

  /** Whether a value can be held: boxed values fit primitive types, null fits reference types. */
  public boolean isInstance(Object value) {
    if (value == null) {
      return !underlying.isPrimitive();
    } else if (underlying.isPrimitive()) {
      return ZEROS.get(underlying).getClass() == value.getClass();
    }
    return underlying.isInstance(value);
  }

  /**
   * The value of an unset property: the boxed zero of a primitive type when primitiveZero is true,
   * else null.
   */
  @SuppressWarnings("unchecked")
  public T getDefaultValue(boolean primitiveZero) {
    return primitiveZero ? (T) ZEROS.get(underlying) : null;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Type && ((Type<?>) o).underlying == underlying
        && ((Type<?>) o).typeArguments.equals(typeArguments);
  }

  @Override
  public int hashCode() {
    return underlying.hashCode() * 31 + typeArguments.hashCode();
  }

  @Override
  public String toString() {
    return underlying.getName() + (typeArguments.isEmpty() ? "" : typeArguments.toString());
  }
}
