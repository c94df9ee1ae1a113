package com.priraro.config.api;

import com.priraro.attributes.api.AttributeSchema;

import java.util.Map;

/**
 * Untyped view of one configuration, identified by name and instance id.
 */
public interface Configuration {

    String getName();

    /** The instance id, or null for a default configuration. */
    String getInstanceId();

    /** Values by attribute name. */
    Map<String, Object> getAttributes();

    String getValueAsString(String attributeName);

    /** The schema of the config bean, or null when it cannot be built. */
    AttributeSchema getAttributeSchema();
}
