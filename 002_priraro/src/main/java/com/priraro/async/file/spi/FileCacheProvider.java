/*
 * The storage back end behind the file cache. Entries are addressed by an optional tag and a key,
 * and a put with a null payload removes the entry.
 */
package com.priraro.async.file.spi;

import com.priraro.async.file.FileCache;
import com.priraro.attributes.api.Data;
import com.priraro.inject.Contract;

import java.io.IOException;
import java.io.InputStream;

@Contract
public interface FileCacheProvider {
    void clear(String tagName) throws IOException;

    boolean put(final String key, final FileCache.Payload data, final FileCache.Options options) throws IOException;

    InputStream openStream(final String tag, final String key) throws IOException;

    Data getData(String tagName, String key) throws IOException;
}
