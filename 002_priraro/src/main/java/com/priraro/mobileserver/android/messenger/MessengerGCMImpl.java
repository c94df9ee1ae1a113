/*
 * Implements Messenger on GCM as a process-wide singleton tied to one application context.
 * Activating the client stores the sender id and starts GCM registration. GCMIntentService then
 * reports the token, which is stored, announced to handlers and sent to the server on a background
 * thread, through a registration implementation injected on first use. Cancelling follows the same
 * steps in reverse. Incoming messages go to each handler and then out as an ordered broadcast
 * restricted by PERMISSION_RECEIVE. Handler lists are walked through copies, so a handler may add
 * or remove handlers during a callback.
 */
package com.priraro.mobileserver.android.messenger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;
import com.priraro.common.api.Reference;
import com.priraro.inject.NamedAlias;
import com.priraro.mobile.android.MagnetMobileClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The implementation of {@link Messenger} using GCM as providers.
 */
@Singleton
@NamedAlias(MessengerGCMImpl.NAME)
public class MessengerGCMImpl implements Messenger {
	public static final String NAME = "messenger-gcm";
	private static final String LOG_TAG = "MobileMessenger";

	private Context appContext;
	/**
	 * Synchronized because the GCM service thread, the register and unregister threads and app
	 * code can all touch it at once.
	 */
	private List<MessageHandler> msgHandlers = Collections.synchronizedList(new ArrayList<MessageHandler>());

	private static MessengerGCMImpl sMobileMessenger = null;
	
	/**
	 * Lets initMagnetEngine start the kernel and inject dependencies only once per instance.
	 */
	private AtomicBoolean injectDone = new AtomicBoolean(false);
	private SharedPreferences prefs;
	
    public static final String GCM_AUTHORITY = "GCM";
	
	/**
	 * Stays empty until initMagnetEngine injects it; read only through getRegistrationImpl.
	 */
	@Inject
	private Reference<ServerNotificationRegistration> deviceRegRef;
	
	private MessengerGCMImpl(Context context){
		appContext = context.getApplicationContext();
		prefs = appContext.getSharedPreferences("com.priraro.mobile.android.prefs", Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns null when a singleton already exists for a different application context, so callers
	 * may receive null.
	 */
	synchronized static MessengerGCMImpl getInstance(Context context){
		if (sMobileMessenger !=null){
            if(!sMobileMessenger.appContext.equals(context.getApplicationContext())) {
                android.util.Log.w(LOG_TAG, "mismatch application context");
                return null;
            }
            return sMobileMessenger;

		}else{
			sMobileMessenger = new MessengerGCMImpl(context);
			return sMobileMessenger;
		}
	}
	
	/**
	 * Injecting here instead of in the constructor delays starting the kernel until the first
	 * server registration or cancellation.
	 */
	private ServerNotificationRegistration getRegistrationImpl(){
		initMagnetEngine();
		return deviceRegRef.get();
	}
	
	public void activateServerNotification(final String clientToken, final String packageName){
		// Saved first, so the token is kept even when no registration implementation is available.
		prefs.edit().putString("GCM_CLIENT_TOKEN", clientToken).commit();
		for (MessageHandler msgHndl : new ArrayList<MessageHandler>(msgHandlers)){
			msgHndl.onClientRegistered(clientToken);
		}
		
		final ServerNotificationRegistration registration = getRegistrationImpl();
		
		if (registration != null){
			// The server call runs off the caller's thread, so handlers get onServerActivated on
			// this new thread, not the caller's.
			Thread registerThread = new Thread(new Runnable() {
				@Override
				public void run() {
					android.util.Log.d(LOG_TAG, "call register");
					
					int result = registration.register(GCM_AUTHORITY, clientToken, packageName);
					
					for (MessageHandler msgHndl : new ArrayList<MessageHandler>(msgHandlers)){
						msgHndl.onServerActivated(result);
					}
				}
			}, "thr-notify-register");
			
			registerThread.start();
		}else{
			// Without an implementation, handlers still get a callback, carrying the NOOP code.
			for (MessageHandler msgHndl : new ArrayList<MessageHandler>(msgHandlers)){
				msgHndl.onServerActivated(Messenger.RESULT_CODE_SERVER_PUSH_ACTIVATED_NOOP);
			}
		}
	}

    private void activateClientDelivery(String senderId){
		GCMRegistrar.checkDevice(appContext);
		GCMRegistrar.checkManifest(appContext);
		// A non-empty id means the app is already registered with GCM; that registration is
		// dropped first so the new sender id starts fresh.
		final String regId = GCMRegistrar.getRegistrationId(appContext);
		if (!TextUtils.isEmpty(regId) ){		
		    GCMRegistrar.unregister(appContext);
		    android.util.Log.w(LOG_TAG, "Already registered; unregistering and register again");
		}
		// Stored before register, so GCMIntentService.getSenderIds can read it when GCM asks for
		// sender ids.
		prefs.edit().putString("GCM_SENDERID", senderId).commit();

		GCMRegistrar.register(appContext, senderId);
    }
    
	@Override
	public String getServerId() {
		return prefs.getString("GCM_SENDERID", null);
	}

	/**
	 * Unregister the client device from GCM server
	 */
	@Override
	public void cancelClientDelivery() {
		// Removing the sender id first makes getServerId return null from here on.
		prefs.edit().remove("GCM_SENDERID").commit();
		GCMRegistrar.unregister(appContext);
    }
	
	@Override
	public void cancelServerNotification(final String packageName, String clientToken){
		for (MessageHandler msgHndl : new ArrayList<MessageHandler>(msgHandlers)){
			msgHndl.onClientUnRegistered();
		}
		final String ct = clientToken;
		final ServerNotificationRegistration registration = getRegistrationImpl();
		if (registration != null){
			Thread unregisterThread = new Thread(new Runnable() {
				@Override
				public void run() {
					android.util.Log.d(LOG_TAG, "call unregister");
					int result = registration.unregister(ct);
					for (MessageHandler msgHndl : new ArrayList<MessageHandler>(msgHandlers)){
						msgHndl.onServerCancelled(result);
					}
				}
			}, "thr-notify-unregister");
			
			unregisterThread.start();
		}else{
			for (MessageHandler msgHndl : new ArrayList<MessageHandler>(msgHandlers)){
				msgHndl.onServerCancelled(Messenger.RESULT_CODE_SERVER_PUSH_CANCEL_NOOP);
			}
		}
		
		// The saved token is removed at once on the calling thread, possibly while the unregister
		// thread is still running.
		prefs.edit().remove("GCM_CLIENT_TOKEN").commit();
	}
	
	/**
	 * Starts the kernel and injects the dependencies into this instance, only once.
	 */
	private void initMagnetEngine(){
		if (!injectDone.get()){
			MagnetMobileClient mc = MagnetMobileClient.getInstance(appContext);
			mc.startKernel(this, null);
			mc.injectNow(this);
			
			injectDone.set(true);
		}
	}
	
	@Override
	public void registerMessageHandler(MessageHandler hndl) {
	    // Handlers that are already listed, compared with equals, are not added again, so a
	    // handler added twice receives each callback once.
	    if (!msgHandlers.contains(hndl)){
	        msgHandlers.add(hndl);
	    }
	}

	@Override
	public void removeMessageHandler(MessageHandler hndl) {
	    msgHandlers.remove(hndl);
	}
	
	@Override
	public List<MessageHandler> getMessageHandlers() {
	    // Hands out the live synchronized list, so changes made through it affect later dispatch.
	    return msgHandlers;
	}

	void onMessageReceived(Object msg){
		if (!(msg instanceof Bundle)){
			android.util.Log.w(LOG_TAG, "expected to receive Bundle as message");
		}
		
        // Now we dispatch to ordered broadcast
		Intent dsIntent = new Intent(ACTION_MSG_RECEIVED);
		dsIntent.putExtra(EXTRA_MSG_INTENT, (Bundle)msg);

        // Handlers run synchronously on the calling thread, before the broadcast is sent.
        Iterator<MessageHandler> it = new ArrayList<MessageHandler>(msgHandlers).iterator();
        while (it.hasNext()) {
            it.next().onMessageReceived(msg);
        }
        // As an ordered broadcast, receivers get it one at a time in priority order, and only
        // receivers holding PERMISSION_RECEIVE get it.
        appContext.sendOrderedBroadcast(dsIntent, PERMISSION_RECEIVE);
	}

    @Override
    public boolean isDeliveryTypeSupported(DeliveryType dt) {
        if (dt == DeliveryType.gcm) {
            return true;
        }
        return false;
    }

    @Override
    public boolean activateClientDelivery(DeliveryType dt, String projectId) {
        if (isDeliveryTypeSupported(dt)) {
            activateClientDelivery(projectId);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String getClientDeliveryToken() {
        // Returns whatever GCMRegistrar currently holds, which can differ from the token saved
        // under GCM_CLIENT_TOKEN.
        return  GCMRegistrar.getRegistrationId(appContext);
    }

    @Override
    public boolean activateServerNotification(DeliveryType dt,
            String cleintToken,
            String appid) {
        if (isDeliveryTypeSupported(dt)) {
            activateServerNotification(cleintToken, appid);
            return true;
        } else {
            return false;
        }
    }


}
