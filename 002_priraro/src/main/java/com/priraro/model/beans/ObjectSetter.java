/*
 * Applies builder assignments directly to an existing object. get obtains a factory for that
 * instance. Each set or setReference that passes ObjectBuilderCore's checks is forwarded to the
 * property's own set or setReference on the instance, and the method returns this builder for
 * chaining.
 */
package com.priraro.model.beans;

public final class ObjectSetter<TObject> extends ObjectBuilderCore<ObjectSetter<TObject>, TObject>
{
    private TObject instance;

    public static <T> ObjectSetter<T> get(T instance)
    {
        ObjectFactory<T> factory = ObjectFactory.get(instance);
        return new ObjectSetter<T>(instance, factory);
    }

    private ObjectSetter(TObject instance, ObjectFactory<TObject> factory)
    {
        super(factory);
        this.instance = instance;
    }

    @Override
    protected ObjectSetter<TObject> setCore(ObjectProperty prop, Object value)
    {
        prop.set(instance, value);
        return this;
    }

    @Override
    protected ObjectSetter<TObject> setReferenceCore(ObjectProperty prop, ValueReference<?> value) 
    {
        prop.setReference(instance, value);
        return this;
    }
}
