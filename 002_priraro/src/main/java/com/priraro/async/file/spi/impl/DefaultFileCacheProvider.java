package com.priraro.async.file.spi.impl;

import com.priraro.inject.ServiceRank;

import java.io.File;
import java.util.Collection;
import java.util.LinkedList;

import javax.inject.Singleton;

/**
 * The FileCacheProvider for a plain JVM: keeps its files in the "file-cache" directory under
 * java.io.tmpdir. Ranked below the platform providers, so Android's own provider wins there.
 */
@Singleton
@ServiceRank(-1)
public class DefaultFileCacheProvider extends AbstractFileCacheProvider {

    public DefaultFileCacheProvider() {
        baseFile = new File(System.getProperty("java.io.tmpdir"), RELATIVE_PATH_TO_DATA);
    }

    @Override
    protected Collection<File> listDataFiles() {
        final Collection<File> result = new LinkedList<File>();
        listDataFiles(result, baseFile);
        return result;
    }

    /**
     * Collects the ".cdata" files under dir and its subdirectories (the tags).
     */
    private void listDataFiles(Collection<File> result, File dir) {
        final File[] files = dir.listFiles();
        if (null != files) {
            for (File file : files) {
                if (file.isDirectory()) {
                    listDataFiles(result, file);
                } else if (file.getName().endsWith(".cdata")) {
                    result.add(file);
                }
            }
        }
    }
}
