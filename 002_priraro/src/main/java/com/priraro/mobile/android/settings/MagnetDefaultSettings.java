package com.priraro.mobile.android.settings;

import static com.priraro.mobile.android.settings.AndroidSettingsConstants.PREFS_KEY_DEFAULT_ENABLE_DATA_ENCRYPTION;
import static com.priraro.mobile.android.settings.AndroidSettingsConstants.PREFS_KEY_ENABLE_DATA_ENCRYPTION;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The default settings an app declares as init params: <code>&lt;meta-data&gt;</code> of its
 * <code>&lt;application&gt;</code> in the manifest, named by the {@link AndroidSettingsConstants}
 * keys.
 */
public class MagnetDefaultSettings {

  private final Bundle mParams;

  private MagnetDefaultSettings(Bundle params) {
    mParams = params;
  }

  /**
   * @param context any Context of the app.
   * @return the settings, or null when the app declares none.
   */
  public static MagnetDefaultSettings getInstance(Context context) {
    try {
      ApplicationInfo info = context.getPackageManager().getApplicationInfo(
          context.getPackageName(), PackageManager.GET_META_DATA);
      if (null != info.metaData && info.metaData.containsKey(PREFS_KEY_ENABLE_DATA_ENCRYPTION)) {
        return new MagnetDefaultSettings(info.metaData);
      }
    } catch (PackageManager.NameNotFoundException e) {
      // own package not found: no settings
    }
    return null;
  }

  /**
   * @return whether cached data is stored encrypted.
   */
  public boolean getCacheEncryptionEnabled() {
    return mParams.getBoolean(PREFS_KEY_ENABLE_DATA_ENCRYPTION,
        PREFS_KEY_DEFAULT_ENABLE_DATA_ENCRYPTION);
  }
}
