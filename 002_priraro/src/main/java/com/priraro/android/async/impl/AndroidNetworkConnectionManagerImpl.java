/*
 * Reports online status from Android's active network and is registered under the alias "rest".
 */
package com.priraro.android.async.impl;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.priraro.connection.spi.ConnectionManager;
import com.priraro.inject.AvailabilityConstraint;
import com.priraro.inject.NamedAlias;
import com.priraro.inject.Optional;
import com.priraro.mobile.android.bootstrap.AndroidRuntimeEnvValidation;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * An implementation of ConnectionManager backed by Android connectivity information.
 */
@Singleton
@AvailabilityConstraint(AndroidRuntimeEnvValidation.class)
@NamedAlias(AndroidNetworkConnectionManagerImpl.SVC_NAME)
public class AndroidNetworkConnectionManagerImpl implements ConnectionManager
{
  public static final String SVC_NAME = "rest";

  /**
   * Optional injection; when no ConnectivityManager is supplied, isOnline reports offline.
   */
  @Optional
  @Inject
  private ConnectivityManager mConMgr;


    public AndroidNetworkConnectionManagerImpl() {
    }

    @Override
    public boolean isOnline()
    {
        // A missing manager and a missing active network both yield false; otherwise the result is
        // the network's connected flag.
        final NetworkInfo nwInfo = (mConMgr == null) ? null : mConMgr.getActiveNetworkInfo();
        return (nwInfo == null) ? false : nwInfo.isConnected();
    }
}
