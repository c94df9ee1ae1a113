package com.priraro.android.async.file.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.priraro.async.file.FileCache;
import com.priraro.async.file.spi.FileCacheProvider;
import com.priraro.core.NanoServices;
import com.priraro.model.impl.attributes.StringData;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's file cache keeps its entries encrypted in the private "file-cache" directory, reads
 * them back and its sweep drops them after their expiry.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidFileCacheProviderTest {

  @After
  public void stopKernel() {
    RuntimeEnvironment.getApplication().onTerminate();
  }

  @Test
  public void entryIsStoredEncryptedReadBackAndGoneAfterExpiry() throws Exception {
    FileCache cache = NanoServices.getGlobalInstance().lookupFirst(FileCache.class);
    assertTrue(cache.isReady());
    cache.put("photo", cache.createPayload(new StringData("secret picture")),
        cache.createOptions().categoryType("album").securitySensitive(true).ttl(2, TimeUnit.SECONDS));

    try (InputStream is = cache.openStream("album", "photo")) {
      assertEquals("secret picture", IOUtils.toString(is, "UTF-8"));
    }
    File dir = RuntimeEnvironment.getApplication().getDir("file-cache", Context.MODE_PRIVATE);
    StringBuilder stored = new StringBuilder();
    for (File f : Files.walk(dir.toPath()).map(p -> p.toFile()).filter(File::isFile).toArray(File[]::new)) {
      stored.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1));
    }
    assertTrue(stored.length() > 0);
    assertFalse(stored.toString().contains("secret picture"));

    Thread.sleep(2100);
    ((Runnable) NanoServices.getGlobalInstance().lookupFirst(FileCacheProvider.class)).run();
    assertFalse(new File(dir, "album/photo.cdata").exists());
    assertNull(cache.getData("album", "photo"));
  }
}
