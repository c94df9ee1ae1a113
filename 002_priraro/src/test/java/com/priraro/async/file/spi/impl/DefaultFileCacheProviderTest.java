package com.priraro.async.file.spi.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.priraro.async.file.impl.DefaultPayload;
import com.priraro.async.file.impl.FileCacheOptions;
import com.priraro.model.impl.attributes.StringData;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DefaultFileCacheProviderTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private DefaultFileCacheProvider cache;

    @Before
    public void setUp() {
        cache = new DefaultFileCacheProvider();
        cache.baseFile = dir.getRoot();
    }

    private void put(String tag, String key, String text, FileCacheOptions options) throws IOException {
        cache.put(key, new DefaultPayload(new StringData(text)), options.categoryType(tag));
    }

    private String read(String tag, String key) throws IOException {
        InputStream is = cache.openStream(tag, key);
        if (null == is) {
            return null;
        }
        try {
            return IOUtils.toString(is, "UTF-8");
        } finally {
            is.close();
        }
    }

    @Test
    public void storedEntryIsReadBackUnderItsTag() throws IOException {
        put("t1", "k", "hello", new FileCacheOptions());

        assertEquals("hello", read("t1", "k"));
        assertNotNull(cache.getData("t1", "k"));
        assertNull(read("t2", "k"));
    }

    @Test
    public void expiredEntryIsGone() throws Exception {
        put("t", "short", "x", (FileCacheOptions) new FileCacheOptions().ttl(1, TimeUnit.MILLISECONDS));
        put("t", "long", "y", (FileCacheOptions) new FileCacheOptions().ttl(1, TimeUnit.HOURS));
        Thread.sleep(20);

        assertNull(cache.getData("t", "short"));
        assertNull(read("t", "short"));
        assertEquals("y", read("t", "long"));
    }

    @Test
    public void clearRemovesOnlyThatTag() throws IOException {
        put("a", "k1", "1", new FileCacheOptions());
        put("b", "k2", "2", new FileCacheOptions());

        cache.clear("a");
        assertNull(read("a", "k1"));
        assertEquals("2", read("b", "k2"));

        cache.clear(null);
        assertNull(read("b", "k2"));
    }

    @Test
    public void nullPayloadDeletesEntry() throws IOException {
        put("t", "k", "v", new FileCacheOptions());
        cache.put("k", null, new FileCacheOptions().categoryType("t"));

        assertNull(read("t", "k"));
    }
}
