package com.priraro.android.mms.messenger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.priraro.inject.NamedAlias;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Singleton;

/**
 * One instance per process, bound to the first application context seen. Its preferences file is
 * shared with GCMIntentService.
 */
@Singleton
@NamedAlias(MessengerGCMImpl.NAME)
public class MessengerGCMImpl implements Messenger {
    public static final String NAME = "messenger-gcm";
    private static final String LOG_TAG = "MobileMessenger";
    public static final String GCM_AUTHORITY = "GCM";

    private Context appContext;

    private List<MessageHandler> msgHandlers = Collections.synchronizedList(new ArrayList<MessageHandler>());

    private static MessengerGCMImpl sMobileMessenger = null;

    private SharedPreferences prefs;


    private MessengerGCMImpl(Context ctx) {
        appContext = ctx.getApplicationContext();
        prefs = appContext.getSharedPreferences("com.priraro.mobile.android.prefs", Context.MODE_PRIVATE);
    }

    /**
     * Return the singleton instance of the MobileMessenger.
     */
    static synchronized MessengerGCMImpl getInstance(Context context) {
        // A later call with a different application context gets null, not a second instance.
        // Callers must handle null.
        if (sMobileMessenger != null) {
            if (sMobileMessenger.appContext.equals(context.getApplicationContext())) {
                return sMobileMessenger;
            } else {
                Log.w(LOG_TAG, "mismatch application context");
                return null;
            }
        }

        sMobileMessenger = new MessengerGCMImpl(context);
        return sMobileMessenger;
    }

    /**
     * Call this method to activate the capability for receiving GCM messages.
     */
    private void activateClientDelivery(String senderId) {
        // These checks fail by throwing before any preference is written.
        GCMRegistrar.checkDevice(appContext);
        GCMRegistrar.checkManifest(appContext);

        String regId = GCMRegistrar.getRegistrationId(appContext);
        // An existing registration is dropped first so that registering with the new sender id
        // starts fresh.
        if (!TextUtils.isEmpty(regId)) {
            GCMRegistrar.unregister(appContext);
            Log.w(LOG_TAG, "Already registered; unregistering and register again");
        }

        // save senderId into prefs, the intent service reads it back as its sender id
        prefs.edit().putString("GCM_SENDERID", senderId).commit();
        // register the device
        GCMRegistrar.register(appContext, new String[] {senderId});
    }

    @Override
    public String getServerId() {
        // Returns null when no sender id is saved, whereas GCMIntentService falls back to an empty
        // string.
        return prefs.getString("GCM_SENDERID", null);
    }

    /**
     * Turn off the GCM service.
     */
    @Override
    public void cancelClientDelivery() {
        // clear the sender id from the store, that's used to indicate that GCM is enabled.
        prefs.edit().remove("GCM_SENDERID").commit();
        // The sender id is already removed, so getServerId returns null from here on.
        GCMRegistrar.unregister(appContext);
    }

    @Override
    public void onClientUnregistered(String appId, String previousRegId) {
        for (MessageHandler h : new ArrayList<MessageHandler>(msgHandlers)) {
            h.onClientUnRegistered();
        }
        // Handlers run before the token is removed.
        prefs.edit().remove("GCM_CLIENT_TOKEN").commit();
    }

    @Override
    public void registerMessageHandler(MessageHandler handler) {
        // Duplicates, judged by equals(), are ignored.
        if (!msgHandlers.contains(handler)) {
            msgHandlers.add(handler);
        }
    }

    @Override
    public void removeMessageHandler(MessageHandler handler) {
        msgHandlers.remove(handler);
    }

    @Override
    public List<MessageHandler> getMessageHandlers() {
        // Returns the live synchronized list, not a copy. Changes made through it affect delivery.
        return msgHandlers;
    }

    void onMessageReceived(Object msg) {
        if (!(msg instanceof Bundle)) {
            Log.w(LOG_TAG, "expected to receive Bundle as message");
        }
        final Intent dsIntent = new Intent(ACTION_MSG_RECEIVED);
        dsIntent.putExtra(EXTRA_MSG_INTENT, (Bundle) msg);

        // Handlers get the raw message before the broadcast goes out.
        for (MessageHandler h : new ArrayList<MessageHandler>(msgHandlers)) {
            h.onMessageReceived(msg);
        }

        appContext.sendOrderedBroadcast(dsIntent, PERMISSION_RECEIVE);
    }

    @Override
    public boolean isDeliveryTypeSupported(DeliveryType type) {
        if (type == DeliveryType.gcm) {
            return true;
        }
        return false;
    }

    @Override
    public boolean activateClientDelivery(DeliveryType type, String senderId) {
        if (!isDeliveryTypeSupported(type)) {
            return false;
        }
        activateClientDelivery(senderId);
        return true;
    }

    @Override
    public String getClientDeliveryToken() {
        // Reads GCMRegistrar's own stored id, not the GCM_CLIENT_TOKEN preference written by
        // onClientRegistered.
        return GCMRegistrar.getRegistrationId(appContext);
    }

    @Override
    public boolean onClientRegistered(DeliveryType type, String deviceToken, String appId) {
        if (!isDeliveryTypeSupported(type)) {
            return false;
        }

        for (MessageHandler h : new ArrayList<MessageHandler>(msgHandlers)) {
            h.onClientRegistered(deviceToken);
        }

        // Saved only after every handler returns. An exception from a handler leaves the token
        // unsaved.
        prefs.edit().putString("GCM_CLIENT_TOKEN", deviceToken).commit();

        return true;
    }
}
