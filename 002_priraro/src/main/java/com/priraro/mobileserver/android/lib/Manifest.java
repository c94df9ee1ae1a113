package com.priraro.mobileserver.android.lib;

/**
 * Manifest constants linking AndroidManifest.xml and the code.
 */
public final class Manifest {

  /**
   * Lowercase class name follows the Android manifest convention: Manifest.permission.RECEIVE_MSG.
   */
  public static final class permission {
    /** Permission for receiving messages. */
    public static final String RECEIVE_MSG = "com.priraro.permission.RECEIVE_MSG";
  }

}
