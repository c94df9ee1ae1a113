/*
 * Receives GCM callbacks and forwards them to the MessengerGCMImpl singleton. Incoming RECEIVE
 * intents pass their extras bundle to onMessageReceived. A new registration token starts server
 * activation, with the app's package name as the app id, and unregistration starts server
 * cancellation. The sender id given to GCM is read from the same preferences file that
 * MessengerGCMImpl writes when client delivery is activated.
 */
package com.priraro.mobileserver.android.messenger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;
import com.priraro.mobileserver.android.utils.logger.Log;

/**
 * The service triggered by {@link MagnetGCMReceiver} to handle events respect to GCM.
 */
public class GCMIntentService extends GCMBaseIntentService{
	
	private MessengerGCMImpl mMobileMessenger;

	@Override
	protected void onError(Context context, String error) {
		Log.d("GCMBaseIntentService", "onError; error="+error);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.d("GCMBaseIntentService", "onMessage");
		if (mMobileMessenger==null)
			mMobileMessenger = MessengerGCMImpl.getInstance(this);
		
        // Only the standard GCM receive action is dispatched; other intents reaching here are
        // ignored after the log line above.
        if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
            Bundle data = intent.getExtras();
            Log.d("GCMBaseIntentService", "GCM getExtras:  " + data);
            MessengerGCMImpl mm = MessengerGCMImpl.getInstance(context);
            mm.onMessageReceived(data);
        } 
        
	}

	@Override
	protected void onRegistered(Context context, String token) {
		Log.d("GCMBaseIntentService", "onRegistered");
		MessengerGCMImpl mm = MessengerGCMImpl.getInstance(context);
		mm.activateServerNotification(token, context.getPackageName());
	}

	@Override
	protected void onUnregistered(Context context, String token) {
		Log.d("GCMBaseIntentService", "onUnregistered");
		MessengerGCMImpl mm = MessengerGCMImpl.getInstance(context);
		mm.cancelServerNotification(context.getPackageName(), token);
	}

	@Override
	protected String[] getSenderIds(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.priraro.mobile.android.prefs", Context.MODE_PRIVATE);
		// Yields an empty string when GCM_SENDERID has not been stored yet or was removed by
		// cancelClientDelivery; the array then holds that single empty id.
		String senderId = prefs.getString("GCM_SENDERID", "");
		
		return new String[]{senderId};
	}
}
