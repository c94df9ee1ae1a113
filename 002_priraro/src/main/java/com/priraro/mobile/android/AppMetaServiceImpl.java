/*
 * Reads the app's package name, version name and version code from the Android Context published
 * in the Environment, then caches them. Each getter calls init first, so the first call fills all
 * three values and later calls reuse them. Calling reset clears the values, and the next getter
 * reads them again.
 */
package com.priraro.mobile.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.priraro.common.api.Resetable;
import com.priraro.config.common.Environment;
import com.priraro.inject.AvailabilityConstraint;
import com.priraro.meta.AppMetaService;
import com.priraro.mobile.android.bootstrap.AndroidRuntimeEnvValidation;

import javax.inject.Singleton;

@Singleton
@AvailabilityConstraint(AndroidRuntimeEnvValidation.class)
public class AppMetaServiceImpl implements AppMetaService, Resetable {
    private String mAppId;

    private String mImplementationTitle;
    private String mImplementationVersion;
    /**
     * This flag is set only after all three fields are filled, so if init throws, it stays false
     * and the next getter tries again.
     */
    private boolean mInitCompleted;

    @Override
    public String getAppId() {
        init();
        return mAppId;
    }

    @Override
    public String getImplementationTitle(){
        init();
        return mImplementationTitle;
    }

    @Override
    public String getImplementationVersion(){
        init();
        return mImplementationVersion;
    }

    public synchronized void init(){
        if(!mInitCompleted){
            Environment env = Environment.getInstance();
            // The Context is looked up under its class name, the key under which platform start-up
            // publishes it with putVal.
            Context ctx = (Context) env.getVal(Context.class.getName());
            if(ctx == null){
                throw new IllegalStateException("Unable to retrieve context from the service registry");
            }
            PackageManager pm = ctx.getPackageManager();
            mAppId = ctx.getPackageName();
            PackageInfo pi;
            try{
                pi = pm.getPackageInfo(mAppId, 0);
                mImplementationTitle = pi.versionName;
                // The int versionCode becomes text; for example, 12 becomes "12".
                mImplementationVersion = String.valueOf(pi.versionCode);
            }catch(PackageManager.NameNotFoundException e){
                // The checked lookup failure is wrapped as unchecked, and mInitCompleted stays
                // false.
                throw new RuntimeException("Unable to find PackageInfo for: " + mAppId);
            }
            mInitCompleted = true;
        }
    }

    @Override
    public synchronized void reset() {
        mAppId = null;
        mImplementationTitle = null;
        mImplementationVersion = null;
        mInitCompleted = false;
    }
}
