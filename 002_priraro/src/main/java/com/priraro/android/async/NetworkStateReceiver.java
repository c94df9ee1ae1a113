/*
 * Reacts to system connectivity broadcasts: each CONNECTIVITY_ACTION intent is checked against the
 * currently active network, and only when that network is connected is the global NanoServices
 * instance handed this receiver and the injected CallManager run.
 */
package com.priraro.android.async;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.priraro.async.CallManager;
import com.priraro.common.api.Reference;
import com.priraro.core.NanoServices;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This receiver class will run the CallManager when network connectivity is restored.
 */
@Singleton
public class NetworkStateReceiver extends BroadcastReceiver {
  private static final String TAG = "NetworkStateReceiver";

  private ConnectivityManager mConMgr;
  @Inject
  private Reference<CallManager> mCallMgr;

  @Override
  public void onReceive(Context context, Intent intent)
    {
      Log.d(TAG, "onReceive intent=" + intent);
      final String action = intent.getAction();
      // Any other broadcast action is ignored.
      if (!(action.equals(ConnectivityManager.CONNECTIVITY_ACTION))) {
        return;
      }

      final ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      final NetworkInfo nwInfo = conMgr.getActiveNetworkInfo();
      // A null active network counts as offline.
      boolean isOnline = (nwInfo == null) ? false : nwInfo.isConnected();
      Log.d(TAG, "@@@ onReceive() isOnline=" + isOnline);
      if (isOnline) {
          // Runs before mCallMgr is read; when the reference yields null, the CallManager is not
          // run and an error is logged instead.
          NanoServices.getGlobalInstance().initialize(this);
          if (mCallMgr.get() != null){
              mCallMgr.get().run();
          } else {
              Log.e(TAG, "Microkernel is not started; cannot run CallManager");
          }
      }
    }
}
