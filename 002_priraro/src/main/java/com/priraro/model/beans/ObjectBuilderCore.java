/*
 * Records which bean property a caller touched through a generated proxy, then lets the caller
 * assign a value to that property through a typed setter object. Control runs in three steps.
 * First, a getter call on the proxy reaches BeanProxyCallbackImpl, which stores the property in
 * lastProperty. Next, a p overload checks that property's type and stores a new setter in
 * lastPropertySetter. Last, that setter's set or setReference checks both fields and passes the
 * property and value to the subclass hooks setCore or setReferenceCore. The two fields are shared
 * state, so calls must come in exactly this order, and each set attempt clears them whether it
 * succeeds or throws.
 */
package com.priraro.model.beans;

import com.priraro.model.reflection.Type;

/*****************************************************************
 *                  * Description: Class to help build a bean
 *                  *
 ****************************************************************/
//TODO Consider caching all the setter objects

public abstract class ObjectBuilderCore<TSelf, TObject>
{
    /**
     * Built once in the constructor; its getter calls are what fill lastProperty, and the value
     * they return serves only as the sentinel argument to a p overload.
     */
    private TObject proxy;
    /**
     * Property named by the most recent proxy getter call; null means no proxy call is pending,
     * which is the state validateInTerminalState requires.
     */
    private ObjectProperty lastProperty;

    /**
     * Keeps track of who was the last setter that was transitioned to before a call
     * was made to that setter.
     */
    private Object lastPropertySetter;

    /**
     * Used both to build the proxy and, from the callback, to look up a property by the name the
     * proxy reports.
     */
    protected final ObjectFactory<TObject> factory;

    /**
     * Assumes that factory will not return a null object.
     */
    protected ObjectBuilderCore (ObjectFactory<TObject> factory)
    {
        this.factory = factory;
        // The callback is an inner class, so it writes this builder's lastProperty directly; each
        // builder has its own proxy and its own pending state.
        proxy = factory.createBeanProxy(new BeanProxyCallbackImpl());
    }

    public TObject getProxy ()
    {
        return proxy;
    }

    /**
     * The sentinel's value is ignored; only its static type matters, because Java overload
     * resolution on the proxy getter's return type picks the p overload and so the setter
     * interface. Example: p(getProxy().isActive()) with a boolean getter lands here and requires
     * the recorded property's type to equal Type.BOOLEAN.
     */
    public BooleanSetter<TSelf> p (boolean sentinel)
    {
        validateSentinelProperty(Type.BOOLEAN);
        return transitionTo (new BooleanSetterImpl ());
    }

    public CharacterSetter<TSelf> p (char sentinel)
    {
        validateSentinelProperty(Type.CHARACTER);
        return transitionTo (new CharacterSetterImpl());
    }

    public ByteSetter<TSelf> p (byte sentinel)
    {
        validateSentinelProperty(Type.BYTE);
        return transitionTo (new ByteSetterImpl());
    }

    public ShortSetter<TSelf> p (short sentinel)
    {
        validateSentinelProperty(Type.SHORT);
        return transitionTo (new ShortSetterImpl());
    }

    public IntegerSetter<TSelf> p (int sentinel)
    {
        validateSentinelProperty(Type.INTEGER);
        return transitionTo (new IntegerSetterImpl());
    }

    public LongSetter<TSelf> p (long sentinel)
    {
        validateSentinelProperty(Type.LONG);
        return transitionTo (new LongSetterImpl());
    }

    public FloatSetter<TSelf> p (float sentinel)
    {
        validateSentinelProperty(Type.FLOAT);
        return transitionTo (new FloatSetterImpl());
    }

    public DoubleSetter<TSelf> p (double sentinel)
    {
        validateSentinelProperty(Type.DOUBLE);
        return transitionTo (new DoubleSetterImpl());
    }

    /**
     * Boxed overloads compare against Type.from of the wrapper class rather than a primitive
     * constant, and return a setter whose interface adds a set that takes the wrapper.
     */
    public BooleanSetterNullable<TSelf> p (Boolean sentinel)
    {
        validateSentinelProperty(Type.from(Boolean.class));
        return transitionTo(new BooleanSetterNullableImpl());
    }

    public CharacterSetterNullable<TSelf> p (Character sentinel)
    {
        validateSentinelProperty(Type.from(Character.class));
        return transitionTo(new CharacterSetterNullableImpl());
    }

    public ByteSetterNullable<TSelf> p (Byte sentinel)
    {
        validateSentinelProperty(Type.from(Byte.class));
        return transitionTo(new ByteSetterNullableImpl());
    }

    public ShortSetterNullable<TSelf> p (Short sentinel)
    {
        validateSentinelProperty(Type.from(Short.class));
        return transitionTo(new ShortSetterNullableImpl());
    }

    public IntegerSetterNullable<TSelf> p (Integer sentinel)
    {
        validateSentinelProperty(Type.from(Integer.class));
        return transitionTo(new IntegerSetterNullableImpl());
    }

    public LongSetterNullable<TSelf> p (Long sentinel)
    {
        validateSentinelProperty(Type.from(Long.class));
        return transitionTo(new LongSetterNullableImpl());
    }

    public FloatSetterNullable<TSelf> p (Float sentinel)
    {
        validateSentinelProperty(Type.from(Float.class));
        return transitionTo (new FloatSetterNullableImpl());
    }

    public DoubleSetterNullable<TSelf> p (Double sentinel)
    {
        validateSentinelProperty(Type.from(Double.class));
        return transitionTo (new DoubleSetterNullableImpl());
    }

    /**
     * The property type is not checked here; a value that is not assignable to the
     * underlying property is rejected when set is called.
     */
    public <TValue> ValueSetter<TValue, TSelf> p (TValue sentinel)
    {
        // Passing null skips the type comparison, so for this setter the value is checked only by
        // isInstance in the private setCore, or by exact type equality on the setReference path.
        validateSentinelProperty(null);
        return transitionTo(new ValueSetterImpl<TValue>());
    }

    /**
     * Throws when no proxy call came before this p call, or when expectedType is given and differs
     * from the recorded property's type. A failed check leaves lastProperty as it was, so a later
     * p call with the matching overload can still succeed.
     */
    private void validateSentinelProperty(Type<?> expectedType)
    {
        if (lastProperty == null)
        {
            throw new IllegalStateException("Invoking a p method without using the proxy is illegal");
        }
        //If the expectedType is null, then p(VALUE) was invoked. This is a safe call as we dont know the type yet.
        if (expectedType != null)
        {
            if (!(lastProperty.getType().equals(expectedType)))
            {
                //TODO: Should the exception message be more informative
                throw new IllegalStateException("Previously invoked property is not of the expected type!");
            }
        }
    }

    /**
     * Records the setter so that only this exact instance may complete the assignment; a setter
     * kept from an earlier p call fails the identity check once a newer p call has replaced it.
     */
    private <T> T transitionTo (T propertySetter)
    {
        lastPropertySetter = propertySetter;
        return propertySetter;
    }

    /**
     * For subclasses to call before finishing; it throws if a proxy getter was called without a
     * following set, which would otherwise leave a property pending.
     */
    protected void validateInTerminalState()
    {
        if (lastProperty != null)
        {
            throw new IllegalStateException("After calling a proxy object, it must be followed by a set statement!");
        }
    }

    /**
     * This method must be overridden by subclass. Note: the implementation of this method should not call the
     * public set method.
     * @param prop property previously invoked through the proxy.
     * @param value object matching the type of the property.
     * @return this builder.
     */
    protected abstract TSelf setCore(ObjectProperty prop, Object value);
    
    /**
     * This method must be overridden by subclass. Note: the implementation of this method should not call the
     * public setReference method.
     * @param prop property previously invoked through the proxy.
     * @param value reference matching the type of the property.
     * @return this builder.
     */
    protected abstract TSelf setReferenceCore(ObjectProperty prop, ValueReference<?> value);

    /**
     * Checks run in a fixed order: the caller must be the setter returned by the last p call, a
     * property must be pending, the reference must be non-null, the property must support
     * references, and the reference's type must equal the property's type exactly. Only then is
     * the abstract overload called.
     */
    private TSelf setReferenceCore(Object propertySetter, ValueReference<?> value)
    {
        try
        {
            // Compares by reference, not equals, because each p call creates a new setter object.
            if (lastPropertySetter == propertySetter)
            {
                if (lastProperty != null)
                {
                    if (value !=null)
                    {
                        if (lastProperty.supportsReferences())
                        {
                            if (lastProperty.getType().equals(value.getType()))
                            {
                                return setReferenceCore(lastProperty, value);
                            }
                            else
                            {
                                throw new IllegalArgumentException("Reference type does not match the property type");
                            }
                        }
                        else
                        {
                            throw new IllegalArgumentException("Property does not support references");
                        }
                    }
                    else
                    {
                        throw new IllegalArgumentException("Can't set a null ValueReference");
                    }
                }
                else
                {
                    throw new IllegalStateException("No property was invoked before calling the set method on a setter");
                }
            }
            else
            {
                throw new IllegalStateException("Unexpected property setter being invoked.  " +
                        "Must call set after calling p");
            }
        }
        finally
        {
            // Clearing both fields in finally returns the builder to its terminal state whether
            // the assignment succeeded or threw. One p call therefore permits at most one set
            // attempt, and a second set on the same setter fails the identity check.
            lastProperty = null;
            lastPropertySetter = null;
        }
    }

    /**
     * Same order of checks as the reference path, except the value is tested with isInstance of
     * the property's type instead of type equality, and there is no separate null check; what
     * happens for null depends on Type.isInstance. Primitive arguments arrive here boxed, so
     * set(5) is checked as an Integer.
     */
    private TSelf setCore (Object propertySetter, Object value)
    {
        try
        {
            if (lastPropertySetter == propertySetter)
            {
                if (lastProperty != null)
                {
                    // For setters returned by p(TValue) this is the only type check on the value,
                    // since their p call skipped validation.
                    if (lastProperty.getType().isInstance(value))
                    {
                        return setCore(lastProperty, value);
                    }
                    else
                    {
                        throw new IllegalArgumentException("Value is not assignable to the property");
                    }
                }
                else
                {
                    throw new IllegalStateException("No property was invoked before calling the set method on a setter");
                }
            }
            else
            {
                throw new IllegalStateException("Unexpected property setter being invoked.  " +
                        "Must call set after calling p");
            }
        }
        finally
        {
            // Reset for the same reason as on the reference path: one set attempt per p call.
            lastProperty = null;
            lastPropertySetter = null;
        }
    }

    private class BeanProxyCallbackImpl implements ObjectProxyCallback
    {
        @Override
        public <U> U onPropertyInvoked (Object proxy, String propertyName, Type<U> propertyType)
        {
            // Overwrites any earlier pending property, so two proxy calls before a p call leave
            // only the last one recorded.
            lastProperty = factory.getProperty(propertyName);
            // The proxy's getter returns this default to its caller, who passes it on to p as the
            // sentinel.
            return propertyType.getDefaultValue(true);
        }
    }

    /**
     * Shared implementation for every concrete setter. It declares set for all primitives plus
     * TValue, but each subclass is reached only through its interface, so callers see just the
     * overloads that interface declares. Every overload passes this as the setter identity.
     */
    private abstract class BaseSetter<TValue>
    {
        public TSelf set(boolean value)
        {
            return setCore(this, value);
        }

        public TSelf set(char value)
        {
            return setCore(this, value);
        }

        public TSelf set(byte value)
        {
            return setCore(this, value);
        }

        public TSelf set(short value)
        {
            return setCore(this, value);
        }

        public TSelf set(int value)
        {
            return setCore(this, value);
        }

        public TSelf set(long value)
        {
            return setCore(this, value);
        }

        public TSelf set(float value)
        {
            return setCore(this, value);
        }

        public TSelf set(double value)
        {
            return setCore(this, value);
        }

        /**
         * TValue erases to Object, so this one method also implements the Nullable interfaces'
         * wrapper-typed set and ValueSetter's set.
         */
        public TSelf set(TValue value)
        {
            return setCore(this, value);
        }
        
        public TSelf setReference(ValueReference<TValue> value)
        {
            return setReferenceCore(this, value);
        }
    }

    /**
     * Empty bodies: BaseSetter's overloads satisfy the interface, and the type argument makes
     * setReference match the interface's ValueReference type.
     */
    private class BooleanSetterImpl extends BaseSetter<Boolean> implements BooleanSetter<TSelf>{}
    private class CharacterSetterImpl extends BaseSetter<Character> implements CharacterSetter<TSelf>{}
    private class ByteSetterImpl extends BaseSetter<Byte> implements ByteSetter<TSelf>{}
    private class ShortSetterImpl extends BaseSetter<Short> implements ShortSetter<TSelf>{}
    private class IntegerSetterImpl extends BaseSetter<Integer> implements IntegerSetter<TSelf>{}
    private class LongSetterImpl extends BaseSetter<Long> implements LongSetter<TSelf>{}
    private class FloatSetterImpl extends BaseSetter<Float> implements FloatSetter<TSelf>{}
    private class DoubleSetterImpl extends BaseSetter<Double> implements DoubleSetter<TSelf>{}

    private class BooleanSetterNullableImpl extends BaseSetter<Boolean> implements BooleanSetterNullable<TSelf>{}
    private class CharacterSetterNullableImpl extends BaseSetter<Character> implements CharacterSetterNullable<TSelf>{}
    private class ByteSetterNullableImpl extends BaseSetter<Byte> implements ByteSetterNullable<TSelf>{}
    private class ShortSetterNullableImpl extends BaseSetter<Short> implements ShortSetterNullable<TSelf>{}
    private class IntegerSetterNullableImpl extends BaseSetter<Integer> implements IntegerSetterNullable<TSelf>{}
    private class LongSetterNullableImpl extends BaseSetter<Long> implements LongSetterNullable<TSelf>{}
    private class FloatSetterNullableImpl extends BaseSetter<Float> implements FloatSetterNullable<TSelf>{}
    private class DoubleSetterNullableImpl extends BaseSetter<Double> implements DoubleSetterNullable<TSelf>{}

    private class ValueSetterImpl<TValue> extends BaseSetter<TValue> implements ValueSetter<TValue, TSelf>{}

    /**
     * Returning TBuilder lets calls chain, as in builder.p(builder.getProxy().getAge()).set(30)
     * followed by another p call on the returned builder.
     */
    public interface BooleanSetter<TBuilder>
    {
        TBuilder set(boolean value);
        TBuilder setReference(ValueReference<Boolean> value);
    }

    public interface BooleanSetterNullable<TBuilder> extends BooleanSetter<TBuilder>
    {
        TBuilder set(Boolean value);
    }

    public interface ByteSetter<TBuilder>
    {
        TBuilder set(byte value);
        TBuilder setReference(ValueReference<Byte> value);
    }

    public interface ByteSetterNullable<TBuilder> extends ByteSetter<TBuilder>
    {
        TBuilder set(Byte value);
    }

    public interface CharacterSetter<TBuilder>
    {
        TBuilder set(char value);
        TBuilder setReference(ValueReference<Character> value);
    }

    public interface CharacterSetterNullable<TBuilder> extends CharacterSetter<TBuilder>
    {
        TBuilder set(Character value);
    }

    public interface DoubleSetter<TBuilder>
    {
        TBuilder set(double value);
        TBuilder setReference(ValueReference<Double> value);
    }

    public interface DoubleSetterNullable<TBuilder> extends DoubleSetter<TBuilder>
    {
        TBuilder set(Double value);
    }

    public interface FloatSetter<TBuilder>
    {
        TBuilder set(float value);
        TBuilder setReference(ValueReference<Float> value);
    }

    public interface FloatSetterNullable<TBuilder> extends FloatSetter<TBuilder>
    {
        TBuilder set(Float value);
    }

    public interface IntegerSetter<TBuilder>
    {
        TBuilder set(int value);
        TBuilder setReference(ValueReference<Integer> value);
    }

    public interface IntegerSetterNullable<TBuilder> extends IntegerSetter<TBuilder>
    {
        TBuilder set(Integer value);
    }

    public interface LongSetter<TBuilder>
    {
        TBuilder set(long value);
        TBuilder setReference(ValueReference<Long> value);
    }

    public interface LongSetterNullable<TBuilder> extends LongSetter<TBuilder>
    {
        TBuilder set(Long value);
    }

    public interface ShortSetter<TBuilder>
    {
        TBuilder set(short value);
        TBuilder setReference(ValueReference<Short> value);
    }

    public interface ShortSetterNullable<TBuilder> extends ShortSetter<TBuilder>
    {
        TBuilder set(Short value);
    }

    public interface ValueSetter<TValue, TBuilder>
    {
        TBuilder set(TValue value);
        TBuilder setReference(ValueReference<TValue> value);
    }
}
