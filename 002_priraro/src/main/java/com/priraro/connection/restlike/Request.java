package com.priraro.connection.restlike;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.List;

/**
 * An HTTP request built by a {@link MagnetRestLikeConnectionService}.
 */
public interface Request {

    URI getUri();

    /**
     * @return the HTTP method, e.g. "GET"
     */
    String getMethod();

    /**
     * Sends the request.
     */
    Response execute() throws Exception;

    /**
     * Aborts the request and frees its connection.
     */
    void release();

    void addHeader(AbstractHeader header);

    void addHeader(String name, String value);

    /**
     * Adds the header only when no header of that name is set yet.
     */
    void addHeaderIfNotSet(String name, String value);

    void addParameter(String name, String value);

    List<AbstractHeader> getHeaders();

    /**
     * @return the content type of the body, or null when there is no body
     */
    String getEntityContentType();

    /**
     * @return the length of the body, -1 when unknown, 0 when there is no body
     */
    long getEntityContentLength();

    void writeEntityContent(OutputStream os) throws IOException;
}
