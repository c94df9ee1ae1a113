/*
 * Stand-in for the legacy GCM client library (com.google.android.gcm), whose jar is no longer
 * served. Plain device stand-in, own code, with only the members the project calls: there is no
 * Google service behind it, so the registrar plays the device side itself and answers a
 * (un)registration with the REGISTRATION broadcast to the app's GCM receiver, carrying a
 * registration id issued on the device.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

/**
 * Registers the app for push messages and keeps its registration id.
 */
public final class GCMRegistrar {

    static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK =
        "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";
    static final String EXTRA_SENDER = "sender";

    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /**
     * @throws UnsupportedOperationException if the device's API level is too old for GCM.
     */
    public static void checkDevice(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
                + Build.VERSION.SDK_INT + ")");
        }
    }

    /**
     * @throws IllegalStateException if the manifest lacks the C2D_MESSAGE permission or a receiver
     *         for the GCM intents.
     */
    public static void checkManifest(Context context) {
        PackageManager pm = context.getPackageManager();
        String pkg = context.getPackageName();
        String permission = pkg + ".permission.C2D_MESSAGE";
        try {
            pm.getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
        for (String action : new String[] {INTENT_FROM_GCM_REGISTRATION_CALLBACK, INTENT_FROM_GCM_MESSAGE}) {
            Intent intent = new Intent(action).addCategory(pkg).setPackage(pkg);
            if (pm.queryBroadcastReceivers(intent, 0).isEmpty()) {
                throw new IllegalStateException("No receiver allowed to receive " + action);
            }
        }
    }

    /**
     * Asks for a registration id; it reaches the app's intent service through onRegistered.
     */
    public static void register(Context context, String... senderIds) {
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        Intent intent = callback(context);
        intent.putExtra(EXTRA_SENDER, android.text.TextUtils.join(",", senderIds));
        intent.putExtra(EXTRA_REGISTRATION_ID, UUID.randomUUID().toString());
        context.sendBroadcast(intent);
    }

    /**
     * Drops the registration; the app's intent service is told through onUnregistered.
     */
    public static void unregister(Context context) {
        Intent intent = callback(context);
        intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * @return the registration id, or "" when not registered.
     */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    static String setRegistrationId(Context context, String regId) {
        String old = getRegistrationId(context);
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
        return old;
    }

    private static Intent callback(Context context) {
        String pkg = context.getPackageName();
        return new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK).addCategory(pkg).setPackage(pkg);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
