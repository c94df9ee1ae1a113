package com.priraro.mobileserver.android.messenger;

import com.priraro.inject.Contract;

import java.util.List;

/**
 * Interface of messenger which sends/receives messages from the push providers, such as GCM.<br>
 *
 */
@Contract
public interface Messenger {

    /**
     * Enum to specify the delivery type.
     *
     */
    public enum DeliveryType {
        /**
         * gcm is the only constant. MessengerGCMImpl.isDeliveryTypeSupported accepts only it, and
         * PushManager returns null for anything else, so a new constant needs handling in both
         * places.
         */
        gcm("GCM");

        /**
         * toName() returns this value ("GCM"), which differs from the constant's name() ("gcm").
         * valueOf needs "gcm", and PushManager caches by "GCM", so two constants sharing a
         * typeName would share one Messenger.
         */
        private String typeName;

        /**
         * typeName is set once here and never changes afterwards.
         */
        DeliveryType(String name) {
            typeName = name;

        }

        /**
         * Returns the name of the delivery type.
         *
         * @return the name of the delivery type
         */
        public String toName() {
            // This is the PushManager map key, not the string sent to the server; MessengerGCMImpl
            // passes GCM_AUTHORITY for that.
            return typeName;
        }
    }

    /**
     * Permission:  This permission is user defined permission, it must be granted
     * in the application's AndroidManifest.xml.  <br>
     * e.g. <code><br>
     * &lt;permission android:name="com.sample.Blah" android:protectionLevel="signature"&gt;<br>
     *     &lt;/permission&gt;<br>
     */
    public static final String PERMISSION_RECEIVE = "com.priraro.permission.RECEIVE_MSG";

	/**
	 * Action key: the action of received message  <br>
	 * The registered broadcast receiver in the application will receive the broadcast with ACTION_MSG_RECEIVED.<br><br>
	 *
	 * For example:
	 * <pre>
     * public class MessageReceiver extends BroadcastReceiver {
     *      private static final String LOG_TAG = MessageReceiver.class.getSimpleName();
     *
     *      @Override
     *      public void onReceive(Context ctx, Intent intent) {
     *          Bundle data = intent.getBundleExtra(Messenger.EXTRA_MSG_INTENT);
     *          Log.d(LOG_TAG, "Receive message: "+data);
     *
     *
     *          if (isOrderedBroadcast()){
     *              // first receiver
     *              // handle message
     *              String msg = data.getString("foo");
     *              SignalNotification.showAlertNotifiation(ctx, msg);
     *          }else{
     *              // redeliver to other broadcast receivers
     *          }
     *      }
     * }
     *
     * // The broadcast receiver must be enabled in the application's AndroidManifest.xml
     * &lt;receiver android:name="com.sample.MessageReceiver"&gt;
     *     &lt;intent-filter&gt;
     *          &lt;action android:name="com.priraro.intent.action.MSG_RECEIVED" /&gt;
     *      &lt;/intent-filter&gt;
     * &lt;/receiver&gt;
     *
     * </pre>
	 */
	public static final String ACTION_MSG_RECEIVED = "com.priraro.intent.action.MSG_RECEIVED";
	
	/**
	 * Intent extra key: the message content with the type of Bundle
	 */
	public static final String EXTRA_MSG_INTENT = "com.priraro.intent.extra.MSG_BUNDLE";
	
	/**
	 * The default project id for GCM.
	 */
	public static final String MAGNET_DEFAULT_SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	/**
	 * Result code: no notification registration was performed
	 */
	public static final int RESULT_CODE_SERVER_PUSH_ACTIVATED_NOOP = 0;
	/**
	 * Result code: notification registration is success
	 */
	public static final int RESULT_CODE_SERVER_PUSH_ACTIVATED_OK = 1;
	/**
	 * Result code: notification registration is failed
	 */
	public static final int RESULT_CODE_SERVER_PUSH_ACTIVATED_FAILED = 2;
	/**
	 * Result code: no notification unregistration was performed
	 */
	public static final int RESULT_CODE_SERVER_PUSH_CANCEL_NOOP = 3;
	/**
	 * Result code: notification unregistration is success
	 */
	public static final int RESULT_CODE_SERVER_PUSH_CANCEL_OK = 4;
	/**
	 * Result code: notification unregistration is failed
	 */
	public static final int RESULT_CODE_SERVER_PUSH_CANCEL_FAILED = 5;
	/**
	 * Check if the delivery type is supported.
	 * @param dt type of the delivery providers
	 * @return true if the type is supported, false if not
	 */
	public boolean isDeliveryTypeSupported(DeliveryType dt);
	
	/**
	 * Register client device to get notification
	 * @param dt delivery type e.g. GCM
	 * @param projectId project id to identify which app should receive the message
	 * @return true if success, false if not
	 */
	public boolean activateClientDelivery(DeliveryType dt, String projectId);
	
	/**
	 * Remove existing client device registration. Typically this method should be called when user log out the application.
	 */
	public void cancelClientDelivery();
	
	/**
	 * Register a server side notification
	 * @param dt delivery type e.g. GCM
	 * @param clientToken token of the client device
	 * @param appid application id to identify which application should receive the message
	 * @return true if success, false if not
	 */
	public boolean activateServerNotification(DeliveryType dt, String clientToken, String appid);
	
	/**
	 * Remove existing server side notification registration
	 * @param appid application id to identify which application should receive the message
	 * @param clientToken the token of the client device
	 */
	public void cancelServerNotification(String appid, String clientToken);
	
	/**
	 *  Get a client id which means the project id used to register for the push provider.
	 *  
	 * @return the project id
	 */
	public String getServerId();
	
	/**
	 * Get the client token after registered successfully with the push provider.
	 * 
	 * @return the client token
	 */
	public String getClientDeliveryToken();

	/***
	 * Register a listener for message
	 * @param hndl The handler to handle the message and various events
	 */
	public void registerMessageHandler(MessageHandler hndl);
	/***
	 * Get all the registered handlers
	 * @return a list of {@link MessageHandler}s
	 */
	public List<MessageHandler> getMessageHandlers();
	/**
	 * Unregister a listener for message
	 * @param hndl the handler to be removed
	 */
	public void removeMessageHandler(MessageHandler hndl);

}
