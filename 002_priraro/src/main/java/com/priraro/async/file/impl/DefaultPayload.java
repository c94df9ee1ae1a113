/*
 * A cache payload that wraps a Data source. Size, MIME type and stream come straight from that
 * source. The id is a random UUID created on first request and reused after that.
 */
package com.priraro.async.file.impl;

import com.priraro.async.file.FileCache;
import com.priraro.attributes.api.Data;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class DefaultPayload implements FileCache.Payload {

    private final Data data;
    private String id;

    public DefaultPayload(final Data data) {
        this.data = data;
    }

    @Override
    public String getId() {
        // Generated under the instance lock so that concurrent first calls agree on a single id.
        // toString returns that same id.
        if (null==id) {
            synchronized(this) {
                if (null==id) {
                    id = UUID.randomUUID().toString();
                }
            }
        }
        return id;
    }

    @Override
    public String toString() {
        return getId();
    }

    @Override
    public long getSize() {
        return data.getSize();
    }

    @Override
    public String getMimeType() {
        return data.getMimeType();
    }

    public InputStream openStream() throws IOException {
        return data.getInputStream();
    }


}
