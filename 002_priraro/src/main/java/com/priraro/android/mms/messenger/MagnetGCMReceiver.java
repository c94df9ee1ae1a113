package com.priraro.android.mms.messenger;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

public class MagnetGCMReceiver extends GCMBroadcastReceiver {
    @Override
    protected String getGCMIntentServiceClassName(Context context) {
        // The broadcast receiver starts GCMIntentService, found by its class name.
        return GCMIntentService.class.getName();
    }
}
