package com.priraro.android.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.Context;

import com.priraro.mobile.android.bootstrap.AndroidBase64;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The keychain's app key is made once, kept wrapped in the app's files and found again after a
 * restart; data under one key does not open under another.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AndroidKeychainTest {

  @After
  public void forgetInstance() throws Exception {
    restart();
  }

  @Test
  public void sameKeyAfterRestart() throws Exception {
    Context ctx = RuntimeEnvironment.getApplication();
    byte[] key = AndroidKeychain.initInstance(ctx).getAppKey();
    assertEquals(32, key.length);

    restart();
    assertArrayEquals(key, AndroidKeychain.initInstance(ctx).getAppKey());

    // the stored key is wrapped, not the key itself
    String stored = new String(Files.readAllBytes(new File(ctx.getFilesDir(), ".tempks").toPath()),
        StandardCharsets.ISO_8859_1);
    assertFalse(stored.contains(new AndroidBase64().encodeToString(key)));
  }

  @Test
  public void wrongKeyFails() throws Exception {
    byte[] key = AndroidKeychain.initInstance(RuntimeEnvironment.getApplication()).getAppKey();
    byte[] other = key.clone();
    other[0] ^= 1;
    byte[] clear = "card 4111 1111".getBytes(StandardCharsets.UTF_8);
    byte[] blob = new AndroidCipher(key).encodeToByteArray(clear);
    assertArrayEquals(clear, new AndroidCipher(key).decodeToByteArray(blob));
    try {
      assertNotEquals(new String(clear, StandardCharsets.UTF_8),
          new String(new AndroidCipher(other).decodeToByteArray(blob), StandardCharsets.UTF_8));
    } catch (RuntimeException expected) {
      // the padding check almost always refuses
    }
  }

  /** A new process starts without the keychain singleton. */
  private static void restart() throws Exception {
    Field f = AndroidKeychain.class.getDeclaredField("gMobileKeychain");
    f.setAccessible(true);
    f.set(null, null);
  }
}
