package com.priraro.async.file;

import com.priraro.attributes.api.Data;
import com.priraro.inject.Contract;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Cache of file entries grouped by tag. Check isReady before calling clear, put, openStream or
 * getData.
 */
@Contract
public interface FileCache {

    boolean isReady();

    FileCache.Options createOptions() throws IOException;

    FileCache.Payload createPayload(File f, String mimeType);

    FileCache.Payload createPayload(Data data);

    /**
     * Removes all the cached file entries this manager handles under
     * the specified tag. If tag is null, the full cache is removed;
     */
    void clear(String tagName) throws IOException;

    /**
     * Adds a new file entry into persistent storage. The provided payload
     * is read completely if the insertion succeeds. A null data param
     * indicates removal of the key.
     */
    boolean put(final String key, final FileCache.Payload data, final FileCache.Options options) throws IOException;

    /**
     * Shorthand for put with options whose category type is the tag. A null payload removes the
     * entry.
     */
    boolean put(final String tag, final String key, final FileCache.Payload data) throws IOException;

    /**
     * Fetches the data associated with the particular tag and key;
     * null if no such entry exists.
     */
    InputStream openStream(final String tag, final String key) throws IOException;

    Data getData(String tagName, String key) throws IOException;

    /**
     * Each setter returns the options object so that calls can be chained.
     */
    interface Options {

        FileCache.Options categoryType(String type);

        FileCache.Options securitySensitive(boolean isSecure);

        FileCache.Options temporary(boolean isTemp);

        FileCache.Options ttl(long timeout, TimeUnit units);
    }

    /**
     * Describes the data to store. Its id serves as the key when put receives a null key.
     */
    interface Payload {

        String getId();

        long getSize();

        String getMimeType();
    }
}
