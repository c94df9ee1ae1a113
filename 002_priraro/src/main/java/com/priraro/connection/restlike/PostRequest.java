package com.priraro.connection.restlike;

/**
 * An HTTP POST.
 */
public interface PostRequest extends FormSupportingRequest {
}
