package com.priraro.mobileserver.android.messenger;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * The BroadcastReceiver that receives the GCM message, and hands it to {@link GCMIntentService}.
 */
public class MagnetGCMReceiver extends GCMBroadcastReceiver {

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		// GCMIntentService is named explicitly, so the service need not follow the library's
		// default naming.
		return GCMIntentService.class.getName();
	}
	
}
