/*
 * Supplies the app's private SharedPreferences file for injection, looking up the Context either
 * on each request or from one cached after construction. postConstruct must run before the
 * no-argument get can return anything. The contextual get and getProvider read the injected
 * reference each time and only answer requests that are unnamed or named DEFAULT_NAME.
 */
package com.priraro.mobile.android.settings;

import static com.priraro.mobile.android.settings.AndroidSettingsConstants.MAGNET_SHARED_PREFERENCE_FILE_NAME;

import android.content.Context;
import android.content.SharedPreferences;

import com.priraro.common.SimpleReference;
import com.priraro.common.api.Reference;
import com.priraro.common.api.SupportedTargets;
import com.priraro.core.api.PostConstruct;
import com.priraro.inject.ContextualDependency;
import com.priraro.inject.ContextualProvider;
import com.priraro.inject.ExternalContracts;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Provider for SharedPrefs.
 *
 */
@Singleton
@SupportedTargets(SharedPreferences.class)
@ExternalContracts(SharedPreferences.class)
public class AndroidSharedPreferencesProvider
    implements ContextualProvider<SharedPreferences>, PostConstruct {

  public final static String DEFAULT_NAME = "AppSharedPrefs";

  @Inject
  private Reference<Context> ctxRef;

  private Context androidContext;

  /**
   * Stores the Context for use by {@link #get()}.
   */
  @Override
  public void postConstruct() {
    if (ctxRef.get() != null) {
      // If the reference holds no Context at this moment, the field stays null, and get() keeps
      // returning null even if a Context appears later.
      androidContext = ctxRef.get();
    }
  }

  @Override
  public SharedPreferences get(ContextualDependency ipCtx) {
    Context ctx = ctxRef.get();
    if (null != ctx) {
      String name = ipCtx.getName();
      // The match ignores case, so "appsharedprefs" also matches; any other name yields null.
      if (null == name || DEFAULT_NAME.equalsIgnoreCase(name)) {
        return ctxRef.get().getSharedPreferences(MAGNET_SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
      }
    }
    return null;
  }

  @Override
  public Reference<SharedPreferences> getProvider(ContextualDependency ipCtx) {
    SharedPreferences prefs = get(ipCtx);
    // Null prefs give a null provider rather than a reference to null.
    return null == prefs ? null : new SimpleReference<>(prefs);
  }

  @Override
  public SharedPreferences get() {
    if (null != androidContext) {
      return androidContext.getSharedPreferences(MAGNET_SHARED_PREFERENCE_FILE_NAME,
          Context.MODE_PRIVATE);
    }
    return null;
  }
}
