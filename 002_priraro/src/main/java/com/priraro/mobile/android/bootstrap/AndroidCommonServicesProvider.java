/*
 * Supplies Android system service managers to injection points by mapping the requested contract
 * type to a Context service name and asking the Context for that service.
 * get(ContextualDependency) uses an explicit dependency name if there is one. Otherwise it looks
 * the name up in the map, using the contract with any Provider wrapper removed. The Context comes
 * from the injected reference or, failing that, from the Environment. getProvider wraps the same
 * lookup in a Reference, so each of its get calls repeats the whole resolution.
 */
package com.priraro.mobile.android.bootstrap;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.accessibility.AccessibilityManager;

import com.priraro.common.api.Reference;
import com.priraro.common.api.SupportedTargets;
import com.priraro.config.common.Environment;
import com.priraro.inject.ContextualDependency;
import com.priraro.inject.ContextualProvider;
import com.priraro.inject.ExternalContracts;
import com.priraro.inject.ServiceRank;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 *
 * Provides a handle to various Android Common Service APIs based upon the
 * contract requested. Note this relies upon the Environment.
 *
 * @see Environment
 *
 *
 */
@Singleton
@SupportedTargets({
        LayoutInflater.class,
        AccessibilityManager.class,
        AlarmManager.class,
        NotificationManager.class,
        LocationManager.class,
        ConnectivityManager.class,
        TelephonyManager.class})
@ExternalContracts({
        LayoutInflater.class,
        AccessibilityManager.class,
        AlarmManager.class,
        NotificationManager.class,
        LocationManager.class,
        ConnectivityManager.class,
        TelephonyManager.class})
@ServiceRank(4)
public class AndroidCommonServicesProvider implements ContextualProvider {
    @Inject
    private Reference<Context> ctxRef;

    // Holder class whose map is built only when LAZY is first touched, which is the first
    // type-based name lookup in get(ContextualDependency).
    private static class LAZY {
        private static final Map<Type,String> MAP;
        static {
            MAP = new HashMap<Type,String>();
            MAP.put(LayoutInflater.class,Context.LAYOUT_INFLATER_SERVICE);
            MAP.put(AccessibilityManager.class,Context.ACCESSIBILITY_SERVICE);
            MAP.put(AlarmManager.class,Context.ALARM_SERVICE);
            MAP.put(NotificationManager.class,Context.NOTIFICATION_SERVICE);
            MAP.put(LocationManager.class,Context.LOCATION_SERVICE);
            MAP.put(ConnectivityManager.class,Context.CONNECTIVITY_SERVICE);
            MAP.put(TelephonyManager.class,Context.TELEPHONY_SERVICE);
        }
    }

    // The no-argument form always throws. Callers must pass the dependency so that a service name
    // can be chosen.
    @Override
    public Object get() {
        throw new IllegalStateException();
    }

    // For a Provider<AlarmManager> injection point the generic type is parameterized, so its first
    // argument AlarmManager is returned. A raw Provider falls through and returns Provider itself,
    // which has no entry in the map.
    public Class<?> getRealContractNeeded(ContextualDependency ipCtx) {
        if (Provider.class.isAssignableFrom((Class<?>) ipCtx.getContractNeeded())) {
            Type type = ipCtx.getGenericContractNeeded();
            if (ParameterizedType.class.isInstance(type)) {
                type =
                    ParameterizedType.class.cast(type).getActualTypeArguments()[0];
                return (Class<?>) type;
            }
        }
        return (Class<?>) ipCtx.getContractNeeded();
    }

    @Override
    public Object get(final ContextualDependency ipCtx) {
        // An explicit name wins over the type map, so any Context service name can be requested,
        // even for types not listed in the map.
        String name = ipCtx.getName();
        if (null == name) {
            name = LAZY.MAP.get(getRealContractNeeded(ipCtx));
        }
        // An unlisted contract with no name yields null rather than an exception.
        if (null == name) return null;
        // ctxRef may be unset when field injection did not happen, hence the null check before
        // falling back to the Environment.
        Context ctx = null==ctxRef?null:ctxRef.get();
        if (null == ctx) {
            ctx = (Context) Environment.getInstance().getVal(Context.class.getName());
        }
        if (null == ctx) return null;
        return ctx.getSystemService(name);
    }

    // Returns a reference that looks up the system service on each get().
    @Override
    public Reference getProvider(final ContextualDependency ipCtx) {
        return new Reference<Object>() {
            @Override
            public Class<?> getType() {
                return getRealContractNeeded(ipCtx);
            }

            @Override
            public Object get() {
                return AndroidCommonServicesProvider.this.get(ipCtx);
            }
        };
    }
}
