package com.priraro.mobileserver.android.messenger;

import com.priraro.inject.Contract;

/**
 * Interface of receiving message.
 */
@Contract
public interface MessageHandler {

	/**
	 * Callback when the client device is received the registration token from the push provider. (e.g. GCM)
	 * 
	 * @param clientToken the token key
	 */
	public void onClientRegistered(String clientToken);

	/**
	 * Callback when client device is cancelled and unregistered from push provider.
	 */
	public void onClientUnRegistered();

	/**
	 * Callback when {@link Messenger#activateServerNotification(com.priraro.mobileserver.android.messenger.Messenger.DeliveryType, String, String)} is finished. 
	 * 
	 * @param resultCode the result code
	 */
	public void onServerActivated(int resultCode);

	/**
	 * Callback when {@link Messenger#cancelServerNotification(String, String)} is finished.
	 * 
	 * @param resultCode the result code
	 */
	public void onServerCancelled(int resultCode);

	/**
	 * Callback when receiving a push message.
	 * 
	 * @param message the message
	 */
	public void onMessageReceived(Object message);

	/**
	 * Callback when the error occurs.
	 * 
	 * @param errorCode the error code
	 */
	public void onError(int errorCode);

}
