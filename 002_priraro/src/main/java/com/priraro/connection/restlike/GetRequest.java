package com.priraro.connection.restlike;

/**
 * An HTTP GET.
 */
public interface GetRequest extends Request {
}
