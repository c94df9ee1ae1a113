package com.priraro.mobileserver.android.messenger;

import com.priraro.inject.Contract;

/**
 * Interface of registration/unregistration push token of a client device to the server.
 */
@Contract
public interface ServerNotificationRegistration {

	/**
	 * Register the push token to the server.
	 * 
	 * @param type the push provider type, e.g. GCM
	 * @param pushToken the GCM push Token 
	 * @param appid Application id.
	 * @return Messenger result code
	 */
	public int register(String type, String pushToken, String appid);
	
	/**
	 * Unregister the push token from the server
	 * 
	 * @param pushToken the GCM push Token
	 * @return Messenger result code
	 */
	public int unregister(String pushToken);

}
