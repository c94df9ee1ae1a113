/*
 * Points the shared file cache at the app's private "file-cache" directory and finds cached data
 * files by walking that directory tree. postStarted sets baseFile before handing over to the
 * superclass, and listDataFiles resolves the same directory again from the Context held in
 * Environment.
 */
package com.priraro.android.async.file.impl;

import android.content.Context;

import com.priraro.async.file.spi.impl.AbstractFileCacheProvider;
import com.priraro.config.common.Environment;
import com.priraro.inject.AvailabilityConstraint;
import com.priraro.mobile.android.bootstrap.AndroidRuntimeEnvValidation;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;

import javax.inject.Singleton;

/**
 * An implementation of the FileCacheProvider for the Android platform using the
 * private "file-cache" directory from Context.getDir() for storing files.
 */
@Singleton
@AvailabilityConstraint(AndroidRuntimeEnvValidation.class)
public class AndroidFileCacheProvider extends AbstractFileCacheProvider {
    private Context getContext() {
        return (Context) Environment.getInstance().getVal(Context.class.getName());
    }

    @Override
    public void postStarted() {
        // Assigned before super.postStarted() so the superclass startup runs with baseFile already
        // set.
        baseFile = getContext().getDir("file-cache", Context.MODE_PRIVATE);

        super.postStarted();
    }

    @Override
    protected Collection<File> listDataFiles() {
        final Collection<File> result = new LinkedList<File>();

        listDataFiles(result, getContext().getDir("file-cache", Context.MODE_PRIVATE));

        return result;
    }

    protected void listDataFiles(Collection<File> result, File dir) {
        for (File file: dir.listFiles()) {
            // Hidden directories (names starting with ".") are skipped, and only files ending in
            // ".cdata" are collected; for example "a/b.cdata" is found but ".tmp/c.cdata" is not.
            if (file.isDirectory() && !file.getName().startsWith(".")) {
                listDataFiles(result, file);
            } else if (file.getName().endsWith(".cdata")) {
                result.add(file);
            }
        }
    }
}
