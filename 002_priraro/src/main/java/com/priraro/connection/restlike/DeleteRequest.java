package com.priraro.connection.restlike;

/**
 * An HTTP DELETE.
 */
public interface DeleteRequest extends Request {
}
