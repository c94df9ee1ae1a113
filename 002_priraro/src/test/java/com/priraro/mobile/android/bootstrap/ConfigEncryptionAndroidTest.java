package com.priraro.mobile.android.bootstrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.priraro.core.NanoServices;
import com.priraro.mobile.android.ConnectionPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * On the started Android kernel the connection passwords are stored encrypted in the app's
 * preferences and read back in clear.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigEncryptionAndroidTest {

  @After
  public void stopKernel() {
    RuntimeEnvironment.getApplication().onTerminate();
  }

  @Test
  public void storedPasswordIsNotPlainText() {
    ConnectionPreferences prefs = NanoServices.getGlobalInstance().lookupFirst(ConnectionPreferences.class);
    prefs.hostName("127.0.0.1").username("alice").password("s3cret-pw".getBytes(StandardCharsets.UTF_8))
        .trustStorePassword("ts-pw");
    assertTrue(prefs.commit());

    Map<String, ?> stored = RuntimeEnvironment.getApplication()
        .getSharedPreferences("magnet.app", Context.MODE_PRIVATE).getAll();
    assertTrue(stored.toString().contains("alice"));
    assertFalse(stored.toString().contains("s3cret-pw"));
    assertFalse(stored.toString().contains("ts-pw"));

    // read back in clear after a restart
    Application app = RuntimeEnvironment.getApplication();
    app.onTerminate();
    app.onCreate();
    prefs = NanoServices.getGlobalInstance().lookupFirst(ConnectionPreferences.class);
    assertEquals("s3cret-pw", new String(prefs.getPassword(), StandardCharsets.UTF_8));
    assertEquals("ts-pw", prefs.getTrustStorePassword());
  }
}
