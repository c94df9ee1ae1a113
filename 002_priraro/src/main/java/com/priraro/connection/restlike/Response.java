package com.priraro.connection.restlike;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The reply to a {@link Request}.
 */
public interface Response extends Closeable {

    int getStatusCode();

    String getStatusReasonPhrase();

    List<AbstractHeader> getAllHeaders();

    /**
     * @return the value of the first header of that name, or null
     */
    String getFirstHeaderAsString(String name);

    /**
     * Reads the body as the given class, by its content type.
     *
     * @return the value, or null when there is no body
     */
    <T> T unwrap(Class<? extends T> clazz) throws IOException;

    /**
     * Reads and drops the body.
     */
    void consumeContent();

    InputStream getEntityContent() throws IOException;

    boolean hasContent();
}
