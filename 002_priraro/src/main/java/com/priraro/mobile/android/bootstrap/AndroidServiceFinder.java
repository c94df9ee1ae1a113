package com.priraro.mobile.android.bootstrap;

import android.content.res.AssetManager;

import com.priraro.common.TimeCheck;
import com.priraro.config.common.ServiceFinder;

import java.util.Collection;
import java.util.LinkedHashSet;

/**
 *
 * Android ServiceFinder implementation that combines a set of registered
 * ServiceFinders: a compiled version of the services descriptors, if that class
 * can be loaded, and/or a finder reading the raw descriptors from the Assets.
 *
 * @see com.priraro.config.common.ServiceFinder
 *
 *
 */
public class AndroidServiceFinder implements ServiceFinder {
    /**
     * Loaded by name at runtime. If the class is absent, only the asset strategy is used.
     */
    private static final String REGISTERED_SERVICES_CLASS_NAME =
            "com.priraro.mobile.android.bootstrap.assets.RegisteredServices1";
    /**
     * Keeps registration order, so earlier finders contribute first to merged results. Duplicate
     * finders are dropped.
     */
    private LinkedHashSet<ServiceFinder> finders = new LinkedHashSet<ServiceFinder>();
    public void add(ServiceFinder finder) {
        // Adding this finder to itself would make resolve call itself without end. Both checks run
        // only with assertions enabled; without them, a duplicate is silently dropped by the set.
        assert this!=finder;
        assert !finders.contains(finder);
        finders.add(finder);
    }

    public boolean maybeAddJavaStrategy() {
        try {
            Class<?> finderClass = Class.forName(REGISTERED_SERVICES_CLASS_NAME);
            ServiceFinder finder = (ServiceFinder) finderClass.newInstance();
            add(finder);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean maybeAddFileStrategy(AssetManager manager) {
        // Always succeeds, because assets are only opened when resolving.
        add(new AssetBasedServiceFinder(manager));
        return true;
    }

    public boolean isValidConfiguration() {
        return finders.size()>0;
    }

    /**
     * This ServiceFinder only merges the results of its registered ServiceFinders,
     * so it does not handle ordering itself.
     *
     * @return false
     */
    @Override
    public boolean isOrderingHandled() {
        return false;
    }

    /**
     * Resolve the concrete classes for the given contract by querying every registered
     * ServiceFinder and merging their results.
     *
     * @param qualifier  the path prefix of the service descriptors.
     * @param serviceContractName the name of the contract that will be found.
     * @return a collection of concrete classes, or null if no finder is registered.
     */
    @Override
    public Collection<Class<?>> resolve(String qualifier, String serviceContractName) {
        long startTime = System.currentTimeMillis();
        try {
            int size = finders.size();
            // With no finders the result is null, not empty. With one finder its result is
            // returned as is, which may be null.
            if (0 == size) {
                return null;
            } else if (1 == size) {
                return finders.iterator().next().resolve(qualifier,
                        serviceContractName);
            } else {
                // With several finders, results are merged in finder order with duplicates
                // removed, and null results are skipped.
                LinkedHashSet<Class<?>> result = new LinkedHashSet<Class<?>>();
                for (ServiceFinder finder : finders) {
                    Collection<Class<?>> found = finder.resolve(qualifier,
                            serviceContractName);
                    if (null != found) {
                        result.addAll(found);
                    }
                }
                return result;
            }
        } finally {
            // Timed in finally, so failed lookups are recorded too. Both resolve methods record
            // under the same "serviceFinder" key.
            long endTime = System.currentTimeMillis();
            long elapsed = endTime-startTime;
            TimeCheck.recordElapsed("serviceFinder", elapsed);
        }
    }

    /**
     * Resolve the resource entries for the given contract by querying every registered
     * ServiceFinder and merging their results.
     *
     * @param qualifier  the path prefix of the service descriptors.
     * @param serviceContractName the name of the service descriptor that will be found.
     * @return a collection of resource entries, or null if no finder is registered.
     */
    @Override
    public Collection<String> resolveResources(String qualifier, String serviceContractName) {
        long startTime = System.currentTimeMillis();
        try {
            int size = finders.size();
            if (0 == size) {
                return null;
            } else if (1 == size) {
                return finders.iterator().next().resolveResources(qualifier,
                        serviceContractName);
            } else {
                LinkedHashSet<String> result = new LinkedHashSet<String>();
                for (ServiceFinder finder : finders) {
                    Collection<String> found = finder.resolveResources(qualifier,
                            serviceContractName);
                    if (null != found) {
                        result.addAll(found);
                    }
                }
                return result;
            }
        } finally {
            long endTime = System.currentTimeMillis();
            long elapsed = endTime-startTime;
            TimeCheck.recordElapsed("serviceFinder", elapsed);
        }
    }

}
