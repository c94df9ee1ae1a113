package com.priraro.android.mms.messenger;

import android.content.Context;

import com.priraro.android.mms.AbstractManager;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches one Messenger per delivery type name.
 */
public class PushManager extends AbstractManager {
    private static ConcurrentHashMap<String, Messenger> sMessengerMap = new ConcurrentHashMap<String, Messenger>();

    public static Messenger getMessengerInstance(Messenger.DeliveryType type, Context c) {
        if (sMessengerMap.containsKey(type.toName())) {
            return sMessengerMap.get(type.toName());
        }
        // Only gcm is created. Every other type yields null.
        if (type == Messenger.DeliveryType.gcm) {
            Messenger impl = MessengerGCMImpl.getInstance(c);
            sMessengerMap.put(type.toName(), impl);
            return impl;
        }
        return null;
    }
}
