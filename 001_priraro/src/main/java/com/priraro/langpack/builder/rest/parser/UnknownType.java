package com.priraro.langpack.builder.rest.parser;

/**
 * Marker for a property or array whose type cannot be inferred.
 */
public interface UnknownType {
}
