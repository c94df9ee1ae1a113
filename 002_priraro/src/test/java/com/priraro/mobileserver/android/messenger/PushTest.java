package com.priraro.mobileserver.android.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gcm.GCMRegistrar;
import com.priraro.rest.client.impl.RestClientStandInTest;
import com.priraro.android.propagator.DeviceIdPropagator;
import com.priraro.core.ManagedServices;
import com.priraro.core.NanoServices;
import com.priraro.mobileserver.android.messenger.Messenger.DeliveryType;
import com.priraro.rest.client.impl.ApacheRestConnectionServiceImpl;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.server.StandInServer;

/**
 * GCM delivery through the GCM stand-in: registration with the stand-in server, and a received
 * message reaching the handlers and the ordered broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private StandInServer server;
    private Application app;
    private ApacheRestConnectionServiceImpl connection;
    private final BlockingQueue<Object> events = new ArrayBlockingQueue<Object>(10);
    private final MessageHandler handler = new MessageHandler() {
        public void onClientRegistered(String clientToken) { events.add(clientToken); }
        public void onClientUnRegistered() { }
        public void onServerActivated(int resultCode) { events.add(resultCode); }
        public void onServerCancelled(int resultCode) { }
        public void onMessageReceived(Object message) { events.add(message); }
        public void onError(int errorCode) { }
    };

    @Before
    public void connect() throws Exception {
        server = StandInServer.start("port=0", "user=alice:secret:alice@example.com");
        app = RuntimeEnvironment.getApplication();
        // Each test has a new Application, as a new process would; drop the previous one's messenger.
        Field messenger = MessengerGCMImpl.class.getDeclaredField("sMobileMessenger");
        messenger.setAccessible(true);
        messenger.set(null, null);
        Field messengers = PushManager.class.getDeclaredField("sMessengerMap");
        messengers.setAccessible(true);
        ((Map<?, ?>) messengers.get(null)).clear();
        connection = RestClientStandInTest.connectAsAlice(NanoServices.getGlobalInstance(), server.getPort());
        PushManager.getMessengerInstance(DeliveryType.gcm, app).registerMessageHandler(handler);
    }

    @After
    public void stop() {
        connection.close();
        server.stop();
    }

    /** Does the system's part: delivers pending broadcasts and runs the services they started. */
    private void deliver() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (GCMIntentService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
            }
        }
    }

    @Test
    public void activatingDeliveryRegistersTheDeviceOnTheServer() throws Exception {
        Messenger messenger = PushManager.getMessengerInstance(DeliveryType.gcm, app);
        assertTrue(messenger.activateClientDelivery(DeliveryType.gcm, "4815162342"));
        deliver();

        String token = (String) events.poll(5, TimeUnit.SECONDS);
        assertEquals(GCMRegistrar.getRegistrationId(app), token);
        assertEquals(Messenger.RESULT_CODE_SERVER_PUSH_ACTIVATED_OK, events.poll(5, TimeUnit.SECONDS));
        String deviceId = NanoServices.getGlobalInstance().lookupFirst(DeviceIdPropagator.class)
            .getUniqueDeviceId();
        assertEquals(Arrays.<Object>asList(app.getPackageName(), deviceId, "GCM", token),
            server.getDevice(deviceId));
        // The messenger keeps its kernel reference for the life of the process: give it back.
        ManagedServices.resume().stop(null);
    }

    @Test
    public void aMessageReachesTheHandlerAndTheOrderedBroadcast() throws Exception {
        final BlockingQueue<Bundle> broadcast = new ArrayBlockingQueue<Bundle>(1);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.add(intent.getBundleExtra(Messenger.EXTRA_MSG_INTENT));
            }
        }, new IntentFilter(Messenger.ACTION_MSG_RECEIVED), Messenger.PERMISSION_RECEIVE, null);

        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
            .addCategory(app.getPackageName()).putExtra("text", "hello"));
        deliver();

        Bundle message = (Bundle) events.poll(5, TimeUnit.SECONDS);
        assertEquals("hello", message.getString("text"));
        for (int i = 0; i < 50 && broadcast.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("hello", broadcast.poll().getString("text"));
    }
}
