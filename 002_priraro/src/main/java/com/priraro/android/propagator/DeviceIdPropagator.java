package com.priraro.android.propagator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.priraro.common.api.Reference;
import com.priraro.context.spi.BeforeContextRunnable;
import com.priraro.core.api.PostConstruct;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Supplies a persistent per-install device id and puts it into each conversation context before
 * that context runs.
 */
@Singleton
public class DeviceIdPropagator implements DeviceIdService, PostConstruct, BeforeContextRunnable {

    private static final String MAGNET_PREFERENCES = "com.priraro";

    @Inject
    private Reference<Context> ctxRef;

    /**
     * Cached id. It stays null until an Android Context is injected.
     */
    AtomicReference<String> uniqueIdRef = new AtomicReference<String>(null);

    @Override
    public void runBefore(com.priraro.context.api.Context ctx) throws Exception {
        String uniqueId = getUniqueDeviceId();
        // No attribute is set while no Android Context is available.
        if (uniqueId != null) {
            ctx.setAttribute(com.priraro.context.api.Context.Type.CONVERSATION, "DEVICE_ID_COM_MAGNET", uniqueId);
        }
    }

    @Override
    public String getUniqueDeviceId() {
        String result = uniqueIdRef.get();
        // Takes the synchronized path only while the cache is empty. Later calls skip the lock.
        if (result == null) {
            result = getOrCreateUniqueId();
        }
        return result;
    }

    @Override
    public void postConstruct() {
        // Computes and persists the id eagerly once injection is done.
        getOrCreateUniqueId();
    }

    private synchronized String getOrCreateUniqueId() {
        // Returns null without caching when no Context is injected, so a later call retries.
        Context context = (null == ctxRef) ? null : ctxRef.get();
        if (null == context) {
            return null;
        }

        SharedPreferences shared = context.getApplicationContext().getSharedPreferences(MAGNET_PREFERENCES, Context.MODE_PRIVATE);
        String result = shared.getString("DEVICE_ID_COM_MAGNET", null);
        // A stored id is reused as is. A new one is written once and survives restarts until app
        // data is cleared.
        if (TextUtils.isEmpty(result)) {
            String devId = getHardwareDeviceId(context);
            // Emulator builds, and devices with no hardware id, get a random UUID instead of a
            // hash.
            if (isAndroidEmulator() || TextUtils.isEmpty(devId)) {
                result = UUID.randomUUID().toString();
            } else {
                try {
                    MessageDigest md = MessageDigest.getInstance("SHA-1");
                    // SHA-1 yields 20 bytes, giving an id of 40 uppercase hex characters.
                    // getBytes() uses the platform default charset.
                    byte[] hash = md.digest(devId.getBytes());
                    result = toHexStr(hash);
                } catch (NoSuchAlgorithmException e) {
                    // Fallback hex-encodes the raw id, two characters per byte.
                    result = toHexStr(devId.getBytes());
                }
            }
            shared.edit().putString("DEVICE_ID_COM_MAGNET", result).commit();
        }

        uniqueIdRef.set(result);
        return result;
    }

    /**
     * Builds serial + "+" + telephony device id, skipping empty parts. A serial alone gives
     * "<serial>+", neither part gives "", and an exception from the telephony service gives null.
     */
    private String getHardwareDeviceId(Context context) {
        StringBuilder result = new StringBuilder();
        if (!TextUtils.isEmpty(android.os.Build.SERIAL)) {
            result.append(android.os.Build.SERIAL).append("+");
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            String devId = tm.getDeviceId();
            if (!TextUtils.isEmpty(devId)) {
                result.append(devId);
            }
            return result.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private boolean isAndroidEmulator() {
        // Any build fingerprint containing "generic" counts as an emulator.
        return android.os.Build.FINGERPRINT.contains("generic");
    }

    /**
     * Uppercase hex, two digits per byte: 0x0F gives "0F" and (byte)0xAB gives "AB". The 0x0f mask
     * discards sign extension from negative bytes.
     */
    private String toHexStr(final byte bytes[]) {
        String result = "";
        String hex_digits = "0123456789ABCDEF";
        for (int i = 0; i < bytes.length; i++) {
            result += hex_digits.charAt((bytes[i] >> 4) & 0x0f);
            result += hex_digits.charAt(bytes[i] & 0x0f);
        }
        return result;
    }

}
