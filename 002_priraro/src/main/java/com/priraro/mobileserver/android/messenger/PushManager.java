package com.priraro.mobileserver.android.messenger;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * PushManager provides the {@link Messenger} instance for each delivery type.
 * </p>
 *
 */
public class PushManager {
        private static ConcurrentHashMap<String, Messenger> sMessengerMap = new ConcurrentHashMap<String, Messenger>();

        /**
         *
         * Retrieves a Messenger instance for the type specified.
         *
         * @param dt the delivery type
         * @param context the context
         * @return the messenger, or null if the type is not supported
         */
        public static Messenger getMessengerInstance(Messenger.DeliveryType dt, Context context) {

            // Messengers are cached by toName(), so once cached the same instance is returned
            // whatever context is passed.
            if (sMessengerMap.containsKey(dt.toName())) {

                return sMessengerMap.get(dt.toName());

            } else {

                if (dt == Messenger.DeliveryType.gcm) {

                    // The first caller's context fixes which application the cached messenger is
                    // bound to.
                    MessengerGCMImpl mm = MessengerGCMImpl.getInstance(context);
                    sMessengerMap.put(dt.toName(), mm);

                    return mm;

                } else {

                    // return null if the type is not found
                    return null;
                }
            }
        }
}
