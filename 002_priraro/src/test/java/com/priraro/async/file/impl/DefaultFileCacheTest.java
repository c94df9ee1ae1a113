package com.priraro.async.file.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.priraro.async.file.FileCache;
import com.priraro.core.ManagedServices;
import com.priraro.core.NanoServices;
import com.priraro.model.impl.attributes.StringData;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

/**
 * The file cache the kernel hands a plain JVM app clears one tag and leaves the others.
 */
public class DefaultFileCacheTest {

    @Test
    public void clearRemovesOnlyThatTag() throws Exception {
        ManagedServices platform = ManagedServices.start(null, null);
        try {
            FileCache cache = NanoServices.getGlobalInstance().lookupFirst(FileCache.class);
            assertTrue(cache.isReady());
            String a = "a" + System.nanoTime(), b = "b" + System.nanoTime();
            cache.put(a, "k1", cache.createPayload(new StringData("1")));
            cache.put(b, "k2", cache.createPayload(new StringData("2")));

            cache.clear(a);
            assertNull(cache.openStream(a, "k1"));
            try (InputStream is = cache.openStream(b, "k2")) {
                assertEquals("2", IOUtils.toString(is, "UTF-8"));
            }
            cache.clear(b);
        } finally {
            platform.stop(null);
        }
    }
}
