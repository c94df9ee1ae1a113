package com.priraro.model.beans;

import com.priraro.model.reflection.Type;

import java.lang.reflect.Method;

/**
 * Abstract superclass used to simplify process of creating a custom object property and
 * include the ability to bind directly to get and set methods on an object or object
 * factory.
 * <p>
 * Subclasses that do not provide an implementation of #setReference() and #getReference()
 * do not support reference bindings and will throw an #UnsupportedOperationException should
 * these methods be called.
 */
public abstract class AbstractObjectProperty implements ObjectProperty {
    /** The binding between this object property and the methods which perform access */
    private ObjectPropertyBinding binding;
    /** The type of this property */
    private Type<?> propertyType;


    /** Constructor that binds to the get and set methods of the given type */
    protected AbstractObjectProperty(Type<?> type, String getMethodName, String setMethodName)
            throws NoSuchMethodException
    {
        this(type, type.getUnderlyingType(), getMethodName, setMethodName);
    }

    /** Constructor that binds to a public get method of the bean type and a set method declared on the implementation type */
    protected AbstractObjectProperty(Type<?> beanType, Class<?> implType,
                                     String getMethodName, String setMethodName)
            throws NoSuchMethodException
    {
        Method getMethod = beanType.getUnderlyingType().getMethod(getMethodName);
        Method setMethod = implType.getDeclaredMethod(setMethodName, getMethod.getReturnType());
        this.binding = new ObjectPropertyBinding(getMethod, setMethod);
        this.propertyType = beanType.resolveReturnType(getMethod);
    }

    /** Constructor that uses the return type of the binding's get method as the property type */
    protected AbstractObjectProperty(ObjectPropertyBinding binding) {
        this(binding, Type.from(binding.getGetMethod().getReturnType()));
    }

    /** Constructor that uses the given binding and property type */
    protected AbstractObjectProperty(ObjectPropertyBinding binding, Type<?> propertyType) {
        this.binding = binding;
        this.propertyType = propertyType;
    }

    public ObjectPropertyBinding getBinding() {
        return binding;
    }

    public Type<?> getType() {
        return propertyType;
    }

    public String getDescription() {
        return null;
    }

    public boolean supportsReferences() {
        return false;
    }

    public ValueReference<?> getReference(Object instance) {
        throw new UnsupportedOperationException();
    }

    public void setReference(Object instance, ValueReference<?> value) {
        throw new UnsupportedOperationException();
    }
}
