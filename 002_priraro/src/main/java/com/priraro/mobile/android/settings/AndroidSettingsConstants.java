package com.priraro.mobile.android.settings;

/**
 * InitParam Keys.
 */
public interface AndroidSettingsConstants {
  //Magnet Application Extended Shared Preferences

  String MAGNET_SHARED_PREFERENCE_FILE_NAME = "magnet.app.ext";

  /**
   * (Boolean) optional boolean flag indicating whether data encryption should be turned on.
   */
  String PREFS_KEY_ENABLE_DATA_ENCRYPTION = "ENABLE_DATA_ENCRYPTION";
  /**
   * Value paired with ENABLE_DATA_ENCRYPTION for when that key is unset; encryption defaults to
   * on.
   */
  boolean PREFS_KEY_DEFAULT_ENABLE_DATA_ENCRYPTION = true;

  /**
   * The shared preferance file name.
   */
  String PREFS_FILE_NAME = "com.priraro.mobile.android.prefs";

  /**
   * (String) The key used to retrieve the google client senrderid assigned to this app.
   */
  String PREFS_KEY_GCM_SENDERID = "GCM_SENDERID";

  /**
   * (String) The key used  to retrieve the google client token assigned to this app
   */
  String PREFS_KEY_GCM_CLIENT_TOKEN = "GCM_CLIENT_TOKEN";

  /**
   * (Boolean) optional boolean flag indicating whether debug info should be generated.
   */
  String PREFS_KEY_ENABLE_DEBUG = "ENABLE_DEBUG";
  /**
   * Value paired with ENABLE_DEBUG for when that key is unset; debug output defaults to off.
   */
  boolean PREFS_KEY_DEFAULT_ENABLE_DEBUG = false;

  /**
   * Last time the location was updated.
   */
  String PREFS_KEY_LOCATION_LAST_UPDATE_TIME = "LOCATION_LAST_UPDATE_TIME";
}
