/*
 * Registers and unregisters this device's push token with the server through an injected device
 * registration controller, identifying the device by an id from the injected propagator. Both
 * methods return a Messenger result code. NOOP means no controller was bound, OK means the remote
 * call returned, and FAILED means it threw an exception.
 */
package com.priraro.mobileserver.android.messenger;

import android.util.Log;

import com.priraro.android.propagator.DeviceIdPropagator;
import com.priraro.common.api.Reference;
import com.priraro.inject.NamedAlias;
import com.priraro.inject.ServiceRank;
import com.priraro.notification.registration.DeviceRegistrationController;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Default implementation of registering the notification with the server.
 */
@Singleton
@ServiceRank(4)
public class DefaultNotificationRegisterImpl implements ServerNotificationRegistration {
	private static final String LOG_TAG = DefaultNotificationRegisterImpl.class.getSimpleName();

	/**
	 * Resolved through the Reference on each call; when get() returns null, no controller under
	 * the rest alias is available and both methods skip the remote call.
	 */
	@Inject
	@NamedAlias("rest")
	private Reference<DeviceRegistrationController> deviceRegRef;
	
	@Inject
	private DeviceIdPropagator devidProp;

	@Override
	public int register(String type, String clientToken, String appid) {
		int result = Messenger.RESULT_CODE_SERVER_PUSH_ACTIVATED_NOOP;
		if (deviceRegRef.get() != null) {
			try {
				String devid = devidProp.getUniqueDeviceId();
				Log.d(LOG_TAG, "devid="+devid);
				
				// The arguments go in the order app id, device id, provider type, token, which
				// differs from the order of this method's own parameters.
				deviceRegRef.get().registerDevice(appid, devid, type, clientToken);
				result = Messenger.RESULT_CODE_SERVER_PUSH_ACTIVATED_OK;
			} catch (Exception e) {
				Log.e(LOG_TAG, "activateServerNotification exception", e);
				result = Messenger.RESULT_CODE_SERVER_PUSH_ACTIVATED_FAILED;
			}
		}
		
		return result;
	}

	@Override
	public int unregister(String clientToken) {
		int result = Messenger.RESULT_CODE_SERVER_PUSH_CANCEL_NOOP;
		if (deviceRegRef.get() != null) {
			try {
				String devid = devidProp.getUniqueDeviceId();
				Log.d(LOG_TAG, "devid="+devid);
				
				deviceRegRef.get().unregisterDevice(devid);
				result = Messenger.RESULT_CODE_SERVER_PUSH_CANCEL_OK;
			} catch (Exception e) {
				Log.e(LOG_TAG, "cancelServerNotification exception", e);
				result = Messenger.RESULT_CODE_SERVER_PUSH_CANCEL_FAILED;
			}
		}
		
		return result;
	}

}
