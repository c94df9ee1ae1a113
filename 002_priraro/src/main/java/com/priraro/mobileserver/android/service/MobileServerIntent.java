package com.priraro.mobileserver.android.service;

/**
 * Exposes the intent actions and extras used by the API.
 */
public interface MobileServerIntent {
    static class Messenger {
        
        /**
         * Intent to handle all registrations
         */
        public static final String ACTION_REGISTER = "com.priraro.intent.action.MSG_REGISTER";
        
        /**
         * Intent to handle all unregistrations
         */
        public static final String ACTION_UNREGISTER = "com.priraro.intent.action.MSG_UNREGISTER";
        
        /**
         * This is the package name of the client that is trying to register
         * with either an ACTION_REGISTER or ACTION_UNREGISTER intent.
         */
        public static final String EXTRA_REGISTER_PKGNAME = "com.priraro.intent.extra.PKG_NAME";
        
        /**
         * The sender ID. 
         */
        public static final String EXTRA_REGISTER_SENDER_ID = "com.priraro.intent.extra.SENDER_ID";
        
        /**
         * Intent to handle all received messages
         */
        public static final String ACTION_MSG_RECEIVED = "com.priraro.intent.action.MSG_RECEIVED"; 

        /**
         * Extra holding the payload of a received message
         */
        public static final String EXTRA_MSG_PAYLOAD = "com.priraro.intent.extra.MSG_PAYLOAD";
        
        /**
         * Extra holding the message bundle
         */
        public static final String EXTRA_MSG_INTENT = "com.priraro.intent.extra.MSG_BUNDLE";
        
        /**
         * Intent that starts up the registration process
         */
        public static final String INTENT_GCM_INIT_REGISTRATION = "com.priraro.intent.action.GCM_REGISTER";
        
        /**
         * Intent that starts up the unregistration process
         */
        public static final String INTENT_GCM_UNREGISTER = "com.priraro.intent.action.GCM_UNREGISTER";
        
    }
}
