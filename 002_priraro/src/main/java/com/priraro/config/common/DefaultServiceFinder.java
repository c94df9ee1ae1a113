package com.priraro.config.common;

import com.priraro.common.PlatformRuntimeException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads the descriptors from the class path: every resource {@code qualifier + contractName}, one
 * implementation class per line, '#' comments and blank lines skipped.
 */
public class DefaultServiceFinder implements ServiceFinder {

    public DefaultServiceFinder() {
    }

    @Override
    public boolean isOrderingHandled() {
        return false;
    }

    @Override
    public Collection<Class<?>> resolve(String qualifier, String serviceContractName) {
        return serviceClassLoader(qualifier, serviceContractName);
    }

    @Override
    public Collection<String> resolveResources(String filePathPrefix, String resource) {
        LinkedHashSet<String> result = new LinkedHashSet<String>();
        read(result, filePathPrefix + resource, false);
        return result;
    }

    /** The classes listed in all descriptors of the contract; empty when there are none. */
    public Set<Class<?>> serviceClassLoader(String filePathPrefix, String serviceContractName) {
        LinkedHashSet<Class<?>> result = new LinkedHashSet<Class<?>>();
        read(result, filePathPrefix + serviceContractName, true);
        return result;
    }

    protected ClassLoader getClassLoader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return null == cl ? DefaultServiceFinder.class.getClassLoader() : cl;
    }

    @SuppressWarnings({"rawtypes"})
    private void read(Collection result, String name, boolean loadClasses) {
        try {
            Enumeration<URL> urls = getClassLoader().getResources(name);
            while (urls.hasMoreElements()) {
                InputStream is = urls.nextElement().openStream();
                try {
                    collect(result, is, loadClasses);
                } finally {
                    is.close();
                }
            }
        } catch (IOException e) {
            throw new PlatformRuntimeException(e);
        }
    }

    /**
     * Adds each listed class name, or with loadClasses the loaded class, to the result.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected void collect(Collection result, InputStream descriptor, boolean loadClasses) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(descriptor, "UTF-8"));
        String line;
        while (null != (line = reader.readLine())) {
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            line = line.trim();
            if (line.length() == 0) {
                continue;
            }
            if (loadClasses) {
                try {
                    result.add(Class.forName(line, false, getClassLoader()));
                } catch (ClassNotFoundException | LinkageError e) {
                    // A listed class missing from this build is skipped, so the others still load.
                    BasicProvider.LAZY.log.serviceClassNotFound(line, e);
                }
            } else {
                result.add(line);
            }
        }
    }
}
