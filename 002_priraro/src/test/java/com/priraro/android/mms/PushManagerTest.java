package com.priraro.android.mms;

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
import com.priraro.android.mms.messenger.GCMIntentService;
import com.priraro.android.mms.messenger.MessageHandler;
import com.priraro.android.mms.messenger.Messenger;
import com.priraro.android.mms.messenger.Messenger.DeliveryType;
import com.priraro.android.mms.messenger.MessengerGCMImpl;
import com.priraro.android.mms.messenger.PushManager;

import java.lang.reflect.Field;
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

/**
 * The client's PushManager as an app uses it: GCM delivery through the GCM stand-in, the token kept
 * on the device, a received message reaching the handler and the ordered broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {

    private Application app;
    private final BlockingQueue<Object> events = new ArrayBlockingQueue<Object>(10);

    @Before
    public void freshProcess() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test has a new Application, as a new process would; drop the previous one's messenger.
        Field messenger = MessengerGCMImpl.class.getDeclaredField("sMobileMessenger");
        messenger.setAccessible(true);
        messenger.set(null, null);
        Field messengers = PushManager.class.getDeclaredField("sMessengerMap");
        messengers.setAccessible(true);
        ((Map<?, ?>) messengers.get(null)).clear();
    }

    @After
    public void stop() {
        app.onTerminate();
    }

    /** Does the system's part: delivers pending broadcasts and runs this package's GCM service. */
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
    public void registersAndDeliversAMessage() throws Exception {
        final BlockingQueue<Bundle> broadcast = new ArrayBlockingQueue<Bundle>(1);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.add(intent.getBundleExtra(Messenger.EXTRA_MSG_INTENT));
            }
        }, new IntentFilter(Messenger.ACTION_MSG_RECEIVED), Messenger.PERMISSION_RECEIVE, null);

        PushManager push = new MagnetMobileClient(app).getManager(MagnetMobileClient.CLASS_PUSH_MANAGER, app);
        Messenger messenger = push.getMessengerInstance(DeliveryType.gcm, app);
        messenger.registerMessageHandler(new MessageHandler() {
            public void onClientRegistered(String clientDeliveryToken) { events.add(clientDeliveryToken); }
            public void onClientUnRegistered() { }
            public void onMessageReceived(Object message) { events.add(message); }
            public void onError(int errorCode) { }
        });
        assertTrue(messenger.activateClientDelivery(DeliveryType.gcm, "4815162342"));
        deliver();

        String token = (String) events.poll(5, TimeUnit.SECONDS);
        assertEquals(GCMRegistrar.getRegistrationId(app), token);
        assertEquals(token, messenger.getClientDeliveryToken());
        assertEquals("4815162342", messenger.getServerId());

        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
            .addCategory(app.getPackageName()).putExtra("text", "hello"));
        deliver();
        assertEquals("hello", ((Bundle) events.poll(5, TimeUnit.SECONDS)).getString("text"));
        for (int i = 0; i < 50 && broadcast.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("hello", broadcast.poll().getString("text"));
        // The token is kept once every handler has heard of it, on the intent service's thread: by now.
        assertEquals(token, app.getSharedPreferences("com.priraro.mobile.android.prefs", Context.MODE_PRIVATE)
            .getString("GCM_CLIENT_TOKEN", null));
    }
}
