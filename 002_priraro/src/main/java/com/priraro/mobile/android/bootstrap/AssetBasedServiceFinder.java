/*
 * Reads service descriptors packaged as Android assets and reuses the parsing that
 * DefaultServiceFinder provides through collect. Both lookups open the asset named by the prefix
 * plus the contract name and feed the stream to collect. The entries come back in first-seen order
 * with duplicates dropped by the LinkedHashSet. A missing asset means no services, while a failure
 * during reading is logged and rethrown.
 */
package com.priraro.mobile.android.bootstrap;

import android.content.res.AssetManager;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.config.common.DefaultServiceFinder;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.mobile.android.LogMessages;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.inject.Inject;

/**
 *
 * DefaultServiceFinder that allows you to resolve services loaded through Android packaged
 * assets.
 *
 *
 */
public class AssetBasedServiceFinder extends DefaultServiceFinder {
    protected final AssetManager manager;

    /**
     * The logger is created only when LAZY is first accessed, which happens only on a read or
     * close failure.
     */
    private final static class LAZY{
        private final static LogMessages log =
                PlatformLogMessages.get(LogMessages.class);
    }

    @Inject
    public AssetBasedServiceFinder(AssetManager manager) {
        this.manager = manager;
    }

    @Override
    public Collection<String> resolveResources(String filePathPrefix,  String resource) {
        String name = filePathPrefix+resource;
        final InputStream is;
        try {
            is = manager.open(name);
        } catch (IOException e) {
            // An asset that cannot be opened is treated as having no descriptor, giving an empty
            // immutable set.
            return Collections.emptySet();
        }
        LinkedHashSet<String> result = new LinkedHashSet<String>();
        try {
            collect(result, is, false);
        } catch (IOException e) {
            LAZY.log.failedToLoad(name, e);
            // Unlike a missing asset, a failed read is an error, and the finally block still
            // closes the stream.
            throw new PlatformRuntimeException(e);
        } finally {
            try {
                is.close();
            } catch (IOException ee) {
                // A close failure is only logged, so the entries already collected are still
                // returned.
                LAZY.log.failedToLoad(name, ee);
            }
        }
        return result;
    }


    @Override
    public Set<Class<?>> serviceClassLoader(String filePathPrefix, String serviceContractName) {
        String name = filePathPrefix+serviceContractName;
        final InputStream is;
        try {
            is = manager.open(name);
        } catch (IOException e) {
            return Collections.emptySet();
        }
        LinkedHashSet<Class<?>> result = new LinkedHashSet<Class<?>>();
        try {
            // Same steps as resolveResources, but with the flag set to true and filling a set of
            // classes instead of names.
            collect(result, is, true);
        } catch (IOException e) {
            LAZY.log.failedToLoad(name, e);
            throw new PlatformRuntimeException(e);
        } finally {
            try {
                is.close();
            } catch (IOException ee) {
                LAZY.log.failedToLoad(name, ee);
            }
        }
        return result;
    }
}
