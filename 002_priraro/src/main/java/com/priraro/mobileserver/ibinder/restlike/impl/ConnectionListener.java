package com.priraro.mobileserver.ibinder.restlike.impl;

import android.content.Context;

/**
 * Interface to be implemented by the class which is interested in future changes in ServerConnection
 * status.
 */

public interface ConnectionListener {

    int INTERNAL_ERROR = 1;
    int NO_PERMISSION = 2;
    int NO_CONNECTIVITY = 3;
    int SERVER_NOT_RESPONDING = 4;


    /**
     * Send called when connection to MagnetMobile Server is established
     * @param context the android application context
     */
    void onConnected(Context context);

    /**
     * Sent when connection to MagnetMobile Server is broken
     * @param context the android application context
     */
    void onDisconnected(Context context);

  /**
   * Sent when connection failed
   *
   *
   * @param context the android application context
   * @param failureCode one of the failure codes above
   * @param msg the error message
   */
  void onFailure(Context context, int failureCode, String msg);
}
