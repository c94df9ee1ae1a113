package com.priraro.mobileserver.ibinder.restlike;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;

import com.priraro.connection.ConnectionService;
import com.priraro.connection.ConnectionServiceListener;
import com.priraro.mobile.android.MagnetMobileClient;
import com.priraro.mobileserver.android.client.MobileManager;
import com.priraro.notification.registration.DeviceRegistrationController;
import com.priraro.user.api.LoggedInUserController;

import java.lang.ref.Reference;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.mobileserver.StandInProxyService;
import standin.server.StandInServer;

/**
 * The local mobile server and REST over a binder: the mobile-server app's proxy service (played by
 * the stand-in, as from another package) carries the client's requests to the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class IBinderStandInTest {

  private StandInServer server;
  private Application app;
  private MagnetMobileClient client;
  private final AtomicInteger proxied = new AtomicInteger();

  @Before
  public void setUp() throws Exception {
    // binds services of this app's manifest (LocalMobileServer) for real
    System.setProperty("robolectric.bindRealServices", "true");
    server = StandInServer.start("port=0", "user=alice:secret:alice@example.com:Alice");
    app = RuntimeEnvironment.getApplication();
    Intent intent = new Intent(IBinderProxyService.class.getName()).setPackage(StandInProxyService.PACKAGE);
    final IBinderProxyService proxy = IBinderProxyService.Stub.asInterface(
        Robolectric.setupService(StandInProxyService.class).onBind(intent));
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
        new ComponentName(StandInProxyService.PACKAGE, StandInProxyService.CLASS_NAME),
        new IBinderProxyService.Stub() {
          @Override
          public void execute(DataParcel req, DataParcel resp) throws RemoteException {
            proxied.incrementAndGet();
            proxy.execute(req, resp);
          }
        });
  }

  @After
  public void tearDown() {
    if (null != client) {
      client.stopKernel();
    }
    app.onTerminate();
    server.stop();
    System.clearProperty("robolectric.bindRealServices");
  }

  @Test
  public void mobileManagerBindsLocalServer() {
    MobileManager manager = MobileManager.getInstance(app);
    shadowOf(Looper.getMainLooper()).idle();
    try {
      assertTrue(manager.isReady());
    } finally {
      // unbinding destroys the service, which gives back its share of the kernel
      MobileManager.removeInstance(app);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @Test
  public void mobileManagerRemovedBeforeConnectedUnbinds() {
    MobileManager.getInstance(app);
    // removed before its binding is connected
    MobileManager.removeInstance(app);
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
  }

  @Test
  public void connectWithoutProxyServiceEndsDisconnected() throws Exception {
    // the mobile-server app is not installed: its proxy service can't be bound
    shadowOf(app).declareActionUnbindable(IBinderProxyService.class.getName());
    client = MagnetMobileClient.getInstance(app);
    client.startKernel(this, null);
    final BlockingQueue<ConnectionServiceListener.Event> events =
        new LinkedBlockingQueue<ConnectionServiceListener.Event>();
    // the kernel holds the listener weakly, the app keeps it
    ConnectionServiceListener listener = new ConnectionServiceListener() {
      @Override
      public boolean onConnectionEvent(ConnectionService svc, Event event) {
        events.add(event);
        return true;
      }
    };
    client.registerConnectionListener(listener);
    client.getConnectionPreferences().hostName(InetAddress.getLoopbackAddress().getHostAddress())
        .port(String.valueOf(server.getPort()));
    client.connect("alice", "secret", "local");
    ConnectionServiceListener.Event last = null;
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end
        && ConnectionServiceListener.Event.DISCONNECTED != last; ) {
      shadowOf(Looper.getMainLooper()).idle();
      last = events.poll(20, TimeUnit.MILLISECONDS);
    }
    assertEquals(ConnectionServiceListener.Event.DISCONNECTED, last);
    Reference.reachabilityFence(listener);
  }

  @Test
  public void controllerCallGoesThroughTheProxyService() throws Exception {
    client = MagnetMobileClient.getInstance(app);
    client.startKernel(this, null);
    client.getConnectionPreferences().hostName(InetAddress.getLoopbackAddress().getHostAddress())
        .port(String.valueOf(server.getPort()));
    client.connect("alice", "secret", "local");
    // the connect thread binds the proxy service; its connection is delivered on the main looper
    ConnectionService conn = null;
    for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;
        Thread.sleep(20)) {
      shadowOf(Looper.getMainLooper()).idle();
      conn = client.getConnectionService();
      if (null != conn && conn.isAuthenticated()) {
        break;
      }
    }
    assertTrue(conn.isAuthenticated());
    int before = proxied.get();
    assertEquals("alice",
        client.lookupControllerProxy(LoggedInUserController.class).getLoggedInUser().getName());
    assertEquals(before + 1, proxied.get());
    // a JSON body (written as streamed, of unknown length) reaches the server
    client.lookupControllerProxy(DeviceRegistrationController.class)
        .registerDevice("app.two", "dev-42", "GCM", "tök-42");
    assertEquals(Arrays.<Object>asList("app.two", "dev-42", "GCM", "tök-42"),
        server.getDevice("dev-42"));
  }
}
