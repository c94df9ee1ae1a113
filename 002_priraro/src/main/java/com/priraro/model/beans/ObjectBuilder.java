package com.priraro.model.beans;

import com.priraro.model.reflection.Type;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"unchecked"})
public final class ObjectBuilder<TObject> extends ObjectBuilderCore<ObjectBuilder<TObject>, TObject> {
    private Map<ObjectProperty, Object> values = new HashMap<ObjectProperty, Object>();

    /**
     * Creates an instance of an object builder for a specified type.
     * @param target the type for which to create
     * @param <T> the mapped java type
     * @return the object builder instance
     */
    public static <T> ObjectBuilder<T> get(Type<T> target) {
        ObjectFactory<T> factory = ObjectFactory.get(target);
        return new ObjectBuilder<T>(factory);
    }

    /**
     * Creates an instance of an object builder for a specified type.
     * @param target the class for which to create
     * @param <T> the mapped java type
     * @return the object builder instance
     */
    public static <T> ObjectBuilder<T> get(Class<T> target) {
        ObjectFactory<T> factory = ObjectFactory.get(target);
        return new ObjectBuilder<T>(factory);
    }

    /**
     * Creates an instance of an object builder for a specified type.
     * @param factory The object factory that the ObjectBuilder will use to
     *                to get information for creating the object
     * @param <T> the mapped java type
     * @return the object builder instance
     */
    public static <T> ObjectBuilder<T> get(ObjectFactory<T> factory) {
        return new ObjectBuilder<T>(factory);
    }

    private ObjectBuilder(ObjectFactory<TObject> factory)
    {
        super(factory);
    }
    
    /**
     * Creates a new object with the set of properties/values configured in this
     * object builder at the time this method is called.
     *
     * @return a new object instance configured using the current state of this object builder.
     */
    public TObject create() {
        validateInTerminalState();

        TObject instance = factory.create();

        // now that we have an instance, set all of the properties on it
        for (Map.Entry<ObjectProperty, Object> entry : values.entrySet()) {
            ObjectProperty property = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof ValueReference) {
                property.setReference(instance, (ValueReference) value);
            } else {
                property.set(instance, value);
            }
        }
        
        return instance;
    }

    /**
     * Resets the internal state of the builder.
     */
    public void reset() {
        validateInTerminalState();
        values.clear();
    }
    
    protected ObjectBuilder<TObject> setCore(ObjectProperty property, Object value) {
        values.put(property, value);
        return this;
    }

    protected ObjectBuilder<TObject> setReferenceCore(ObjectProperty property, ValueReference<?> value) {
        values.put(property, value);
        return this;
    }
}
