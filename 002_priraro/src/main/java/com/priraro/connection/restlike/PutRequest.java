package com.priraro.connection.restlike;

/**
 * An HTTP PUT.
 */
public interface PutRequest extends FormSupportingRequest {
}
