package com.priraro.mobile.android.bootstrap;

import android.content.Context;

import com.priraro.common.api.Resetable;
import com.priraro.common.api.Version;
import com.priraro.config.def.impl.NanoLogMessages;
import com.priraro.config.spi.SystemConfiguration;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.inject.ServiceRank;

import java.io.File;

/**
 *
 * An abstraction of configuration information based upon the Android runtime.
 * It attempts to respect the sandbox provided by Android's application model and
 * persist all application specific files in this runtime that need to be persisted
 * using Android calls.
 */
@ServiceRank(6)
@Version("2.2.1")
public class AndroidBasedSystemConfiguration implements SystemConfiguration, Resetable{
    private final Context ctx;
    private File configDir;
    private File dataDir;
    private File binDir;
    private File metaDir;
    private File publicDir;

    @Override
    public File getDataDirectory() {
        return dataDir;
    }

    @Override
    public File getConfigurationDirectory() {
        return configDir;
    }

    @Override
    public File getBinDirectory() {
        return binDir;
    }

    @Override
    public File getTempDirectory() {
        // Not cached; the cache directory is read from the Context on every call.
        return ctx.getCacheDir();
    }

    /**
     * @return Meta directory
     */
    @Override
    public File getMetaDirectory() {
        return metaDir;
    }

    /**
     * @return public dir
     */
    @Override
    public File getPublicDirectory() {
        return publicDir;
    }

    /**
     * ctx must be assigned before reset(), because reset creates every directory through it.
     */
    public AndroidBasedSystemConfiguration(Context ctx) {
        this.ctx = ctx;
        reset(); // initialize directories.
    }

    @Override
    public synchronized void reset() {
        // Only directories that are still null are filled in, and a directory once set is never
        // replaced. Calling reset again only repeats the log line.
        if (null==binDir) {
            binDir = ctx.getDir("bin.dir", Context.MODE_PRIVATE);
        }
        if (null==configDir) {
            configDir = ctx.getDir("config.dir", Context.MODE_PRIVATE);
        }
        if (null==dataDir) {
            dataDir = ctx.getDir("data.dir", Context.MODE_PRIVATE);
        }
        if (null==metaDir) {
            metaDir = ctx.getDir("meta.dir", Context.MODE_PRIVATE);
        }
        if (null==publicDir) {
            // public.dir is created with MODE_PRIVATE, like every other directory.
            publicDir = ctx.getDir("public.dir", Context.MODE_PRIVATE);
        }
        PlatformLogMessages.get(NanoLogMessages.class).systemDirs(
                configDir, dataDir, binDir, metaDir, publicDir, getTempDirectory());
    }
}
