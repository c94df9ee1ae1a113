/*
 * Stand-in for the legacy GCM client library (com.google.android.gcm), whose jar is no longer
 * served. Plain device stand-in, own code, with only the members the project calls.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the GCM REGISTRATION and RECEIVE broadcasts to the app's GCM intent service.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context, getGCMIntentServiceClassName(context));
        context.startService(service);
    }

    /**
     * @return the class name of the app's GCMBaseIntentService; by default
     *         &lt;package&gt;.GCMIntentService.
     */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
