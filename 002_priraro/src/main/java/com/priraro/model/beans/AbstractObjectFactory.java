package com.priraro.model.beans;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Abstract generic object factory to simplify process of creating a custom factory for a
 * given type. Properties are kept by name in declaration order.
 *
 * @see com.priraro.model.beans.ObjectFactory
 */
public abstract class AbstractObjectFactory<T> extends ObjectFactory<T> {
    protected final Map<String, ObjectProperty> properties = new LinkedHashMap<String, ObjectProperty>();


    protected AbstractObjectFactory() {
    }

    protected AbstractObjectFactory(ObjectProperty... properties) {
        for (ObjectProperty accessor : properties) {
            if (this.properties.put(accessor.getName(), accessor) != null) {
                throw new IllegalArgumentException("Duplicate property specified: " + accessor.getName());
            }
        }
    }

    protected AbstractObjectFactory(Map<String, ObjectProperty> properties) {
        this.properties.putAll(properties);
    }

    public String getDescription() {
        return null;
    }

    public Set<String> getPropertyNames() {
        return properties.keySet();
    }

    public ObjectProperty getProperty(String name) {
        ObjectProperty accessor = properties.get(name);
        if (accessor == null) {
            throw new IllegalArgumentException("Property with name " + name + " not found");
        }
        return accessor;
    }

    public boolean equals(Object obj) {
        if (obj instanceof AbstractObjectFactory) {
            AbstractObjectFactory<T> other = (AbstractObjectFactory) obj;

            // Check to see if type matches
            if (!getType().equals(other.getType())) {
                return false;
            }

            // Check to see if counts match
            if (properties.size() != other.properties.size()) {
                return false;
            }

            // Ensure that each property is the same type and has the same reference support configuration
            for (Map.Entry<String, ObjectProperty> entry : properties.entrySet()) {
                ObjectProperty property = entry.getValue();
                ObjectProperty otherProperty = other.properties.get(entry.getKey());
                if (otherProperty == null) {
                    return false;
                }
                if (!otherProperty.getType().equals(property.getType())) {
                    return false;
                }
                if (property.supportsReferences() != otherProperty.supportsReferences()) {
                    return false;
                }
            }

            // All checks passed, these are compatible object factories
            return true;
        }

        // The other object is not an object factory
        return false;
    }

    public int hashCode() {
        int hash = 7;
        for (ObjectProperty property : properties.values()) {
            int innerHash = property.getName().hashCode() ^ property.getType().hashCode();
            if (property.supportsReferences()) {
                innerHash ^= 0xffffffff;
            }
            hash += innerHash;
        }
        return hash;
    }
}
