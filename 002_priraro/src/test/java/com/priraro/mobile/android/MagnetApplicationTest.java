package com.priraro.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.priraro.core.ManagedServices;
import com.priraro.core.NanoServices;
import com.priraro.meta.AppMetaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MagnetApplicationTest {

  @Test
  public void theManifestApplicationStartsTheKernel() {
    // Robolectric builds the manifest's application and calls onCreate, as Android does.
    Application app = RuntimeEnvironment.getApplication();
    assertEquals(MagnetApplication.class, app.getClass());
    assertNotNull(ManagedServices.resume());
    NanoServices services = NanoServices.getGlobalInstance();
    assertSame(app, services.lookupFirst(Application.class));
    // A service found through the Android finder's descriptors.
    assertEquals("com.priraro.mobile.android", services.lookupFirst(AppMetaService.class).getAppId());
  }
}
