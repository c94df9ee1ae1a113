/*
 * A front-end file cache that checks arguments, fills in defaults and forwards each storage
 * operation to an optionally injected provider. Readiness means only that a provider was injected.
 * The clear, put, openStream and getData paths assert readiness, so callers check isReady() first.
 * Payloads are built around Data, and a File is wrapped in FileData first. Options are
 * FileCacheOptions instances, which the provider casts in order to read them.
 */
package com.priraro.async.file.impl;

import com.priraro.async.file.FileCache;
import com.priraro.async.file.spi.FileCacheProvider;
import com.priraro.attributes.api.Data;
import com.priraro.inject.Optional;
import com.priraro.model.impl.attributes.FileData;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class DefaultFileCache implements FileCache {

    @Inject @Optional private FileCacheProvider provider;


    @Override
    public boolean isReady() {
        return (null != provider);
    }

    @Override
    public Options createOptions() {
        return new FileCacheOptions();
    }

    @Override
    public Payload createPayload(File f, String mimeType) {
        final FileData data = new FileData(f, mimeType);
        return createPayload(data);
    }

    @Override
    public Payload createPayload(Data data) {
        return new DefaultPayload(data);
    }

    @Override
    public void clear(String tag) throws IOException {
        assert isReady();
        provider.clear(tag);
    }

    @Override
    public boolean put(final String tag, final String key, final Payload data) throws IOException {
        // The tag becomes the options' category type, which the provider turns into a subdirectory
        // of its base directory.
        return put(key, data, createOptions().categoryType(tag));
    }

    @Override
    public boolean put(String key, Payload data, Options options) throws IOException {

        // A null key falls back to the payload's own id. If neither is available, the call is
        // rejected with IllegalArgumentException.
        if (null==key) {
            key = data.getId();
            if (null == key) {
                throw new IllegalArgumentException();
            }
        }

        // Null options mean no tag, not temporary, not security sensitive and no expiry.
        if (null==options) {
            options = createOptions();
        }

        assert isReady();
        return provider.put(key, data, options);
    }

    @Override
    public InputStream openStream(final String tag, final String key) throws IOException {
        if (null == key) {
            throw new IllegalArgumentException();
        }
        assert isReady();
        return provider.openStream(tag, key);
    }

    @Override
    public Data getData(final String tagName, final String key) throws IOException {
        if (null == key) {
            throw new IllegalArgumentException();
        }
        assert isReady();
        return provider.getData(tagName, key);
    }


}
