package com.priraro.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.priraro.core.ManagedServices;
import com.priraro.meta.AppMetaService;

import javax.inject.Inject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The service, provider, task and thread hosts: each joins the kernel, is injected and gives it back. */
@RunWith(RobolectricTestRunner.class)
public class MagnetHostsTest {

  private static final String APP_ID = "com.priraro.mobile.android";

  public static class Svc extends MagnetAndroidService {
    @Inject AppMetaService meta;

    @Override
    public IBinder onBind(Intent intent) {
      return null;
    }
  }

  public static class Work extends MagnetIntentService {
    @Inject AppMetaService meta;

    public Work() {
      super("work");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
  }

  public static class Provider extends MagnetContentProvider {
    @Inject AppMetaService meta;

    @Override
    public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
      return null;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String s, String[] a) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String s, String[] a) {
      return 0;
    }
  }

  public static class Task extends MagnetAsyncTask<Void, Void, String> {
    @Inject AppMetaService meta;
    String result;

    @Override
    public String doInBackground(Void... params) {
      return meta.getAppId();
    }

    @Override
    public void onPostExecute(String result) {
      this.result = result;
      super.onPostExecute(result);
    }
  }

  public static class Worker extends MagnetHandlerThread {
    @Inject AppMetaService meta;

    public Worker() {
      super(RuntimeEnvironment.getApplication(), "worker", new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
          return true;
        }
      });
    }
  }

  /** With the host gone, ending the application must stop the kernel: the host kept no share. */
  @After
  public void kernelStopsWithTheApplication() {
    assertNotNull(ManagedServices.resume());
    RuntimeEnvironment.getApplication().onTerminate();
    assertNull(ManagedServices.resume());
  }

  @Test
  public void androidServiceStartsTheKernel() {
    ServiceController<Svc> c = Robolectric.buildService(Svc.class).create();
    assertEquals(APP_ID, c.get().meta.getAppId());
    c.destroy();
  }

  @Test
  public void intentServiceStartsTheKernel() {
    IntentServiceController<Work> c = Robolectric.buildIntentService(Work.class).create();
    assertEquals(APP_ID, c.get().meta.getAppId());
    c.destroy();
  }

  @Test
  public void contentProviderStartsTheKernel() {
    Provider p = Robolectric.setupContentProvider(Provider.class);
    assertEquals(APP_ID, p.meta.getAppId());
    p.shutdown();
  }

  @Test
  public void asyncTaskStartsTheKernelAndStopsAfterItsResult() {
    ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
      @Override
      public void execute(Runnable r) {
        r.run();
      }
    });
    Task task = new Task();
    task.execute();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(APP_ID, task.result);
  }

  @Test
  public void handlerThreadStartsTheKernelOnItsLooper() throws Exception {
    Worker w = new Worker();
    w.start();
    Handler h = w.getHandler();
    assertEquals(w.getLooper(), h.getLooper());
    assertEquals(APP_ID, w.meta.getAppId());
    w.quit();
    w.join();
  }
}
