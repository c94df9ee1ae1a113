package com.priraro.connection.restlike;

/**
 * A body made by a {@link FormSupportingRequest}, set back on it with setEntity.
 */
public interface SpecialEntity {
}
