package com.priraro.android.async.impl;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.priraro.common.api.Reference;
import com.priraro.connection.spi.ConnectionManager;
import com.priraro.inject.AvailabilityConstraint;
import com.priraro.inject.Optional;
import com.priraro.mobile.android.bootstrap.AndroidRuntimeEnvValidation;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * An implementation of ConnectionManager backed by the ConnectionService and Android connectivity information.
 */
@Singleton
@AvailabilityConstraint(AndroidRuntimeEnvValidation.class)
public class ConnectionManagerImpl implements ConnectionManager
{
  @Optional
  @Inject
  private ConnectivityManager mConMgr;
  
  @Inject
  private Reference<ConnectionManager2Impl> mConnMgr2;


  public ConnectionManagerImpl() {
    
  }

  @Override
  public boolean isOnline()
  {
      // The ConnectionService check runs first and a false there wins; otherwise the Android
      // active network, when available, must also be connected.
      if (!mConnMgr2.get().isOnline()){
          // The connection service reports that we are NOT ONLINE.
          return false;
      }
    if (mConMgr == null) {
      return true;
    }
    final NetworkInfo nwInfo = mConMgr.getActiveNetworkInfo();
    return (nwInfo == null) ? false : nwInfo.isConnected();
  }

}
