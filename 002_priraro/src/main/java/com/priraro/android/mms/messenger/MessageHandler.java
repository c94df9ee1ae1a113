package com.priraro.android.mms.messenger;

import com.priraro.inject.Contract;

/**
 * Callbacks run on the thread delivering the GCM event. They run before the token is stored or
 * removed, and before the message broadcast is sent.
 */
@Contract
public interface MessageHandler {
    void onClientRegistered(String clientDeliveryToken);

    void onClientUnRegistered();

    void onMessageReceived(Object message);
    void onError(int errorCode);
}
