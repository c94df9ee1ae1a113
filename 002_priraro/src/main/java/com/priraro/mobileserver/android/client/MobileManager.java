/*
 * Gives each application one manager bound to a local mobile server service, and offers a static
 * check that a known package is installed for a named feature. getInstance turns any context into
 * its application context, then under a lock creates and caches one manager per context. If a
 * cached manager has lost its service, getInstance asks it to bind again. removeInstance unbinds
 * the manager and drops it from the cache.
 */
package com.priraro.mobileserver.android.client;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.priraro.mobileserver.android.service.AndroidLocalServiceProvider;
import com.priraro.mobileserver.android.service.LocalMobileServer;

import java.util.HashMap;

/**
 * The class is central access point of features that MobileServer provides.
 */
public class MobileManager {
	private static final String LOG_TAG = "MobileManager";
	
	/**
	 * Feature Flag: mobile server feature
	 */
	public static final String FEAT_ENT_MOBILE_SERVER = "com.priraro.feature.ent_mobile_server";
	
	/**
	 * Check if the MobileServer is installed, and the feature is available.
	 */
	public static boolean isFeatureAvailable(Context context, String feat) {
		// Stays false for any feature name other than FEAT_ENT_MOBILE_SERVER (compared ignoring
		// case), and also when the package lookup throws NameNotFoundException.
		boolean ret = false;
		if (FEAT_ENT_MOBILE_SERVER.equalsIgnoreCase(feat)) {
			try {
				ApplicationInfo msAppInfo = context.getPackageManager().getApplicationInfo("com.priraro.mobileserver.android", 0);
				if (msAppInfo != null)
					ret = true;
			} catch (PackageManager.NameNotFoundException e) {
				Log.w(LOG_TAG, "no mobileserver installed");
			}
		}
		
		return ret;
	}
	
	private Context mContext;
	private AndroidLocalServiceProvider localMobileServer;
	
	/**
	 * Keyed by application context, so every Activity or Service of one app shares the same
	 * manager.
	 */
	private static HashMap<Context, MobileManager> sMgrMap = new HashMap<Context, MobileManager>();
	
	private MobileManager(Context context) {
		mContext = context;
		
		localMobileServer = AndroidLocalServiceProvider.getInstance(context, LocalMobileServer.class,
				LocalMobileServer.LocalMobileDeviceBinder.class);
	}

	/**
	 * Return true if the MobileManager connected with MobileServer, and be ready for use.
	 */
	public boolean isReady() {
		// Readiness depends only on whether the provider currently holds a service object, so it
		// can turn false after the binding is lost.
		return (localMobileServer.getLocalService()!=null);
	}
	
	public static MobileManager getInstance(Context context) {
		// Normalizing first makes different component contexts of the same app hit the same map
		// entry.
		context = context.getApplicationContext();
		
		MobileManager mgr;
		synchronized (sMgrMap) {
			mgr = sMgrMap.get(context);
			if (mgr == null) {
				mgr = new MobileManager(context);
				sMgrMap.put(context, mgr);
			} else if (!mgr.isReady()) {
				Log.d(LOG_TAG, "rebind the LocalMobileServer");
				mgr.localMobileServer.reInit();
			}
		}
		
		return mgr;
	}

	public static void removeInstance(Context context) {
		context = context.getApplicationContext();
		
		MobileManager mgr = sMgrMap.get(context);
		if (mgr != null) {
			synchronized (sMgrMap) {
				mgr.done();
				sMgrMap.remove(context);
			}
		}
	}
	
	/**
	 * Unbinds the service and clears the context reference; removeInstance calls it before
	 * removing the map entry.
	 */
	private void done() {
		localMobileServer.unbindLocalService();
		mContext = null;
	}
}
