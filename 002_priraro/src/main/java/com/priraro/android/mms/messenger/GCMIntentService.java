package com.priraro.android.mms.messenger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;
import com.priraro.android.mms.utils.logger.Log;

/**
 * Receives GCM callbacks and forwards each one to the MessengerGCMImpl singleton for the
 * callback's context.
 */
public class GCMIntentService extends GCMBaseIntentService {

    private MessengerGCMImpl mMobileMessenger;

    @Override
    protected void onError(Context context, String errorId) {
        Log.d("GCMBaseIntentService", "onError; error=" + errorId);
    }

    @Override
    protected void onMessage(Context context, Intent message) {
        Log.d("GCMBaseIntentService", "onMessage");
        if (mMobileMessenger == null) {
            mMobileMessenger = MessengerGCMImpl.getInstance(this);
        }

        // Only RECEIVE intents carry a message payload. Other actions are logged and dropped.
        if ("com.google.android.c2dm.intent.RECEIVE".equals(message
                .getAction())) {
            Bundle extras = message.getExtras();
            Log.d("GCMBaseIntentService", "GCM getExtras:  " + extras);
            final MessengerGCMImpl mm = MessengerGCMImpl.getInstance(context);
            mm.onMessageReceived(extras);
        }
    }

    @Override
    protected void onRegistered(Context context, String deviceToken) {
        Log.d("GCMBaseIntentService", "onRegistered");
        final MessengerGCMImpl mm = MessengerGCMImpl.getInstance(context);
        // The package name is passed as the app id. The token is stored only if the delivery type
        // is supported.
        mm.onClientRegistered(Messenger.DeliveryType.gcm, deviceToken, context.getPackageName());

    }

    @Override
    protected void onUnregistered(Context context, String previousRegId) {
        Log.d("GCMBaseIntentService", "onUnregistered");
        final MessengerGCMImpl mm = MessengerGCMImpl.getInstance(context);
        // Handlers are notified first, then the stored client token is removed.
        mm.onClientUnregistered(context.getPackageName(), previousRegId);
    }

    @Override
    protected String[] getSenderIds(Context context) {
        // Same preferences file and key that MessengerGCMImpl.activateClientDelivery writes. If
        // nothing is saved, or cancelClientDelivery removed it, this yields a single empty sender
        // id.
        SharedPreferences prefs = context.getSharedPreferences("com.priraro.mobile.android.prefs", Context.MODE_PRIVATE);
        String senderId = prefs.getString("GCM_SENDERID", "");
        return new String[]{senderId};
    }
}
