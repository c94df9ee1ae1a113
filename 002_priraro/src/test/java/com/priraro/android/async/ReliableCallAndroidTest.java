package com.priraro.android.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.priraro.async.AsyncController;
import com.priraro.async.Call;
import com.priraro.async.CallManager;
import com.priraro.async.Options;
import com.priraro.async.ReliableCallOptions;
import com.priraro.common.api.SupportedTargets;
import com.priraro.connection.ConnectionService;
import com.priraro.core.NanoServices;
import com.priraro.login.api.LoginController;
import com.priraro.mobile.android.ConnectionPreferences;
import com.priraro.notification.registration.DeviceRegistrationController;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.server.StandInServer;

/**
 * A reliable call queued while the network is down is kept in SQLite, survives a restart of the
 * app and runs against the stand-in server when the connectivity broadcast says the network is
 * back; each state change is broadcast. A cancelled one is gone for good.
 */
@RunWith(RobolectricTestRunner.class)
public class ReliableCallAndroidTest {

  /** What an app writes: the async face of the login controller. */
  @SupportedTargets(LoginController.class)
  public interface AsyncLoginController extends AsyncController<LoginController> {
    Call<String> login(String authority, String name, String password, Options options);
  }

  @SupportedTargets(DeviceRegistrationController.class)
  public interface AsyncDevices extends AsyncController<DeviceRegistrationController> {
    Call<Void> registerDevice(String appId, String deviceId, String deviceType, String deviceToken, Options options);
  }

  private StandInServer server;
  private Application app;
  private final List<String> states = new CopyOnWriteArrayList<String>();

  @Before
  public void start() throws Exception {
    server = StandInServer.start("port=0", "user=bob:pw-of-bob:bob@example.com:Bob");
    app = RuntimeEnvironment.getApplication();
    app.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        states.add(intent.getStringExtra(BroadcastStateListener.EXTRA_CALL_STATE));
      }
    }, new IntentFilter(BroadcastStateListener.STATE_CHANGE_ACTION));
  }

  @After
  public void stop() {
    app.onTerminate();
    server.stop();
  }

  @Test
  public void queuedOfflineStoredEncryptedAndRunAfterRestartWhenOnline() throws Exception {
    network(false);
    connect();
    AsyncLoginController logins = NanoServices.getGlobalInstance().lookup(AsyncLoginController.class, "rest");
    Call<String> call = logins.login("local", "bob", "pw-of-bob", ReliableCallOptions.create()
        .setQueueName("offline").setConstraint(WifiConstraint.class)
        .setStateListener(BroadcastStateListener.class));
    String id = call.getId();
    awaitState("QUEUED");
    assertFalse(call.isDone());

    String params = storedParams();
    assertFalse(params.contains("pw-of-bob"));
    assertFalse(params.contains("bob"));

    app.onTerminate();
    app.onCreate();
    login();
    network(true);
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    awaitState("EXECUTED_HAS_RESULT");
    Call<?> replayed = NanoServices.getGlobalInstance().lookupFirst(CallManager.class).getCall(id);
    assertEquals("SUCCESS", replayed.get(10, TimeUnit.SECONDS));
    assertEquals(Arrays.asList("QUEUED", "EXECUTED_HAS_RESULT"), states);
  }

  @Test
  public void cancelledCallWakesWaiterAndNeverRunsAfterRestart() throws Exception {
    network(false);
    connect();
    Call<Void> call = devices().registerDevice("app", "dev-x", "android", "tok", queued());
    awaitState("QUEUED");
    FutureTask<Void> waiter = new FutureTask<Void>(call::get);
    Thread t = new Thread(waiter);
    t.start();
    for (int i = 0; i < 100 && Thread.State.WAITING != t.getState(); i++) {
      Thread.sleep(10);
    }
    NanoServices.getGlobalInstance().lookupFirst(CallManager.class).cancelAllPendingCalls();
    try {
      waiter.get(5, TimeUnit.SECONDS);
      fail("the waiter got a result");
    } catch (ExecutionException e) {
      assertTrue(e.getCause() instanceof CancellationException);
    }
    awaitState("CANCELLED");

    app.onTerminate();
    app.onCreate();
    login();
    network(true);
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    // a later call on the same queue runs after anything still stored for it
    devices().registerDevice("app", "dev-y", "android", "tok", queued()).get(10, TimeUnit.SECONDS);
    assertNotNull(server.getDevice("dev-y"));
    assertNull(server.getDevice("dev-x"));
  }

  private AsyncDevices devices() {
    return NanoServices.getGlobalInstance().lookup(AsyncDevices.class, "rest");
  }

  private Options queued() {
    return ReliableCallOptions.create().setQueueName("offline").setConstraint(WifiConstraint.class)
        .setStateListener(BroadcastStateListener.class);
  }

  private void connect() {
    ConnectionPreferences prefs = NanoServices.getGlobalInstance().lookupFirst(ConnectionPreferences.class);
    prefs.protocol("http").hostName(InetAddress.getLoopbackAddress().getHostAddress())
        .port(String.valueOf(server.getPort())).authority("local").username("bob")
        .password("pw-of-bob".getBytes(StandardCharsets.UTF_8)).active(true);
    assertTrue(prefs.commit());
    login();
  }

  private void login() {
    ConnectionService conn = NanoServices.getGlobalInstance().lookupFirst(ConnectionService.class);
    conn.tryConnect();
    assertTrue(conn.isAuthenticated());
  }

  private void network(boolean up) {
    ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true,
        up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
  }

  private void awaitState(String state) throws InterruptedException {
    for (int i = 0; i < 100 && !states.contains(state); i++) {
      Thread.sleep(100);
      ShadowLooper.idleMainLooper();
    }
    assertTrue(states + " lacks " + state, states.contains(state));
  }

  private String storedParams() {
    try (SQLiteDatabase db = SQLiteDatabase.openDatabase(
        app.getDatabasePath("com.priraro_android_asyncops.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT params FROM AsyncOp WHERE queueName=?", new String[] { "offline" })) {
      assertTrue(c.moveToNext());
      assertNotNull(c.getBlob(0));
      return new String(c.getBlob(0), StandardCharsets.ISO_8859_1);
    }
  }
}
