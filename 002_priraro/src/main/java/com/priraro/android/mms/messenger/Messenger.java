package com.priraro.android.mms.messenger;

import com.priraro.inject.Contract;

import java.util.List;

@Contract
public interface Messenger {
    public enum DeliveryType {
        /**
         * toName() is the key PushManager caches instances under; for example, gcm gives "GCM".
         */
        gcm("GCM");

        private String typeName;

        DeliveryType(String typeName) {
            this.typeName = typeName;
        }

        public String toName() {
            return typeName;
        }
    }

    /**
     * Outcome codes for activate and cancel, numbered 0 to 5: NOOP, OK, FAILED.
     */
    public static final int RESULT_CODE_SERVER_PUSH_ACTIVATED_NOOP = 0;
    public static final int RESULT_CODE_SERVER_PUSH_ACTIVATED_OK = 1;
    public static final int RESULT_CODE_SERVER_PUSH_ACTIVATED_FAILED = 2;
    public static final int RESULT_CODE_SERVER_PUSH_CANCEL_NOOP = 3;
    public static final int RESULT_CODE_SERVER_PUSH_CANCEL_OK = 4;
    public static final int RESULT_CODE_SERVER_PUSH_CANCEL_FAILED = 5;

    static final String MAGNET_DEFAULT_SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Received messages are broadcast ordered, and only to receivers holding this permission.
     */
    public static final String PERMISSION_RECEIVE = "com.priraro.permission.RECEIVE_MSG";
    public static final String ACTION_MSG_RECEIVED = "com.priraro.intent.action.MSG_RECEIVED";
    /**
     * Extra key for the GCM extras Bundle inside the ACTION_MSG_RECEIVED intent.
     */
    public static final String EXTRA_MSG_INTENT = "com.priraro.intent.extra.MSG_BUNDLE";

    /**
     * Whether this delivery type is supported or not.
     */
    boolean isDeliveryTypeSupported(DeliveryType type);

    /**
     * Activate client delivery.
     *
     * @param deliveryType The device type supported authority types, see {@link DeliveryType}.
     *                     The currently supported types are:
     *                     GCM - Android Google Cloud Messaging service
     * @param senderId     the sender id required for the delivery service
     * @return true if the delivery type is supported and activation was started, otherwise false is
     * return.
     */
    boolean activateClientDelivery(DeliveryType deliveryType, String senderId);

    /**
     * @return the sender id saved for the delivery service, or null if none is saved.
     */
    public String getServerId();

    /**
     * Cancel the client delivery and unregister the device.
     */
    void cancelClientDelivery();

    /**
     * Invoked when the client got registered; informs the registered handlers and stores the client delivery token.
     *
     * @param deliveryType the delivery type that the client delivery token is registered to.
     * @param clientDeliveryToken the client delivery token to be updated.
     * @param appId the application id.
     * @return true if the delivery type is supported, otherwise false is returned.
     */
    boolean onClientRegistered(DeliveryType deliveryType, String clientDeliveryToken, String appId);

    /**
     * Invoked when client got unregistered from GCM.
     *
     * @param previousRegId the GCM registration id from previous registration.
     */
    void onClientUnregistered(String appId, String previousRegId);

    /**
     * @return Returns the client delivery token from local storage.
     */
    String getClientDeliveryToken();

    /**
     * Register a {@link MessageHandler}
     * @param handler the {@link MessageHandler} to receive async message from server
     */
    void registerMessageHandler(MessageHandler handler);

    /**
     * Return all registered MessageHandlers
     */
    List<MessageHandler> getMessageHandlers();

    /**
     * Remove a {@link MessageHandler}
     * @param handler the handler to be removed.
     */
    void removeMessageHandler(MessageHandler handler);
}
