/*
 * Stores cached entries as files under baseFile, with one subdirectory per non-empty tag. Each
 * entry is a key.cdata data file plus an optional key.properties sidecar holding the expiry time,
 * the encryptor prefix and the MIME type. Data is written through the optional encryptor whenever
 * one exists, and it is read back only if the sidecar's prefix matches that encryptor. After
 * startup, a scheduled job deletes expired entries every minute, and reads treat expired entries
 * as absent. Storage operations and cleanup synchronize on the instance so they never interleave.
 * Subclasses supply baseFile and the list of data files.
 */
package com.priraro.async.file.spi.impl;

import com.priraro.async.file.FileCache;
import com.priraro.async.file.impl.DefaultPayload;
import com.priraro.async.file.impl.FileCacheOptions;
import com.priraro.async.file.spi.FileCacheProvider;
import com.priraro.attributes.api.Data;
import com.priraro.common.PicoUtils;
import com.priraro.core.api.PostStarted;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.inject.Optional;
import com.priraro.security.api.encrypt.Encryptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;

public abstract class AbstractFileCacheProvider implements FileCacheProvider, PostStarted, Runnable {

    public static final String RELATIVE_PATH_TO_DATA = "file-cache";

    /**
     * Keys used inside the sidecar properties file.
     */
    protected static final String EXPIRY_DATE_TM = "expiryDateTm";
    protected static final String ENCRYPTOR_NAME = "encryptorName";
    protected static final String MIME_TYPE = "mimeType";

    /**
     * A holder class, so the log bundle is looked up only on first use.
     */
    protected static class LAZY {
        static public final LogMessages LOG = PlatformLogMessages.get(LogMessages.class);
    }

    /**
     * Used both as the first delay and as the gap between cleanup runs.
     */
    private static final long FIXED_CLEANSER_DELAY_MILLIS = 60L * 1000; // 1 min

    @Inject @Optional protected Encryptor encryptor;

    @Inject @Optional protected ScheduledExecutorService ses;

    protected File baseFile;

    /**
     * Supplies the data files that the cleanup pass scans. Each file is expected to end in .cdata
     * so that its sidecar path can be derived.
     */
    protected abstract Collection<File> listDataFiles();

    @Override
    public void postStarted() {
        // Without an executor there is no periodic cleanup, and expired entries are removed only
        // when openStream comes across them.
        if (null == ses) {
            LAZY.LOG.noScheduledExecutorAvailable();
        }
        else {
            ses.scheduleWithFixedDelay(
                    this,
                    FIXED_CLEANSER_DELAY_MILLIS,
                    FIXED_CLEANSER_DELAY_MILLIS,
                    TimeUnit.MILLISECONDS);
        }

        if (null == encryptor) {
            LAZY.LOG.noEncryptionAvailable();
        }

        // Creates the base directory up front. put also creates the tag directory on each write.
        if (null != baseFile) {
            baseFile.mkdirs();
        }
    }

    @Override
    public synchronized void run() {
        final long NOW = System.currentTimeMillis();

        // Each listed data file's key.properties sidecar is parsed. Files without an expiry time
        // are kept.
        final Collection<File> files = listDataFiles();

        final Properties props = new Properties();
        for (File file : files) {
            try {
                // One Properties object is reused across files, so it is cleared before each load
                // to avoid inheriting the previous file's expiry.
                props.clear();
                // For example, a/b/k.cdata gives a/b/k.properties. A data file with no sidecar
                // makes the load throw; the error is logged and the file is kept.
                final File propFile = new File(file.getPath().replaceFirst("\\.cdata$", ".properties"));
                final FileInputStream is = new FileInputStream(propFile);
                props.load(is);
                is.close();

                if (isExpired(props, NOW)) {
                    file.delete();
                    propFile.delete();
                }
            } catch (Exception e) {
                LAZY.LOG.swallowing(e);
            }
        }
    }

    @Override
    public synchronized boolean put(final String key, final FileCache.Payload payload, final FileCache.Options options) throws IOException {
        // Options must be FileCacheOptions, as produced by DefaultFileCache.createOptions.
        final FileCacheOptions fOptions = (FileCacheOptions)options;

        // Sensitive data is refused outright rather than stored unencrypted.
        if (null == encryptor && fOptions.isSecuritySensitive()) {
            throw new IllegalStateException("no encryptor available for file encryption: " + key);
        }

        final String tag = fOptions.getCategoryType();
        File path = baseFile;
        if (null!= tag && !tag.isEmpty()) {
            path = new File(path, tag);
        }

        final File dataFile = new File(path, key + ".cdata");
        final File propFile = new File(path, key + ".properties");
        // A null payload removes the entry. Both deletes run, and the result is true if either
        // file existed and was deleted.
        if (null == payload) {
            boolean b1 = dataFile.delete();

            // remove properties file too
            boolean b2 = propFile.delete();
            return b1 | b2;
        }
        else {
            path.mkdirs();

            // Temporary data files are deleted by the JVM when it exits.
            if (fOptions.isTemporary()) {
                dataFile.deleteOnExit();
            }

            final InputStream is = ((DefaultPayload)payload).openStream();
            OutputStream os = null;
            try {
                os = new FileOutputStream(dataFile);
                // Encrypts whenever an encryptor exists, not only for sensitive data. A sensitive
                // write without an encryptor was already rejected above.
                if (fOptions.isSecuritySensitive() || null != encryptor) {
                    os = encryptor.encodeWithPrefixStream(os);
                }
                IOUtils.copy(is, os);
                // The explicit closes flush the encrypting stream and raise any errors. The quiet
                // closes in finally only handle the failure path.
                os.close();
                is.close();
            } finally {
                IOUtils.closeQuietly(os);
                IOUtils.closeQuietly(is);
            }

            final String mimeType = payload.getMimeType();
            // A sidecar is written when there is a MIME type, when the entry is not temporary, or
            // when the data is encrypted. Otherwise any old sidecar is deleted so that an earlier
            // expiry or encryptor prefix cannot apply to the new data.
            if (null != mimeType || !fOptions.isTemporary() || fOptions.isSecuritySensitive() || null != encryptor) {
                // sidecar properties file holding expiry date, encryptor name and mime type
                Properties props = new Properties();

                if (!fOptions.isTemporary()) {
                    final Date expDt = ((FileCacheOptions)options).getExpiryDate();
                    if (null != expDt) {
                        props.put(EXPIRY_DATE_TM, String.valueOf(expDt.getTime()));
                    }
                }

                if (fOptions.isSecuritySensitive() || null!=encryptor) {
                    // Read back when the entry is opened, so that data written by a different
                    // encryptor is rejected.
                    props.put(ENCRYPTOR_NAME, encryptor.getPrefix());
                }

                if (null!=mimeType) {
                    props.put(MIME_TYPE, mimeType);
                }

                os = new FileOutputStream(propFile);
                // The data file name is stored as the header comment of the properties file.
                props.store(os, dataFile.getName());
                os.close();
            } else {
                propFile.delete();
            }
        }

        return true;
    }

    @Override
    public synchronized InputStream openStream(final String tag, final String key) throws IOException {
        File path = baseFile;
        if (null!= tag && !tag.isEmpty()) {
            path = new File(path, tag);
        }

        final File dataFile = new File(path, key + ".cdata");
        // Without a sidecar, the file is returned as raw bytes with no expiry check and no
        // decryption.
        if (dataFile.exists())  {
            File propFile = new File(path, key + ".properties");
            if (!propFile.exists()) {
                return new FileInputStream(dataFile);
            }

            final Properties props = new Properties();
            FileInputStream fis = new FileInputStream(propFile);
            props.load(fis);
            fis.close();

            if (!isExpired(props, null)) {
                return applyEncryptionAsRequired(dataFile, props);
            } else {
                // An expired entry is deleted on the spot and reported as missing.
                put(key, null, new FileCacheOptions().categoryType(tag));
            }
        }

        return null;
    }

    private InputStream applyEncryptionAsRequired(File dataFile, Properties props) throws IOException {
        InputStream is = new FileInputStream(dataFile);
        final String encryptorNamePrefix = props.getProperty(ENCRYPTOR_NAME);
        if (null != encryptorNamePrefix) {
            // Encrypted data is read only with an encryptor whose prefix matches the stored one.
            // The open file is closed before throwing.
            if (null==encryptor || !PicoUtils.eq(encryptorNamePrefix, encryptor.getPrefix())) {
                is.close();
                throw new IllegalStateException(dataFile + " was encrypted with a different encryptor: " + encryptorNamePrefix);
            }

            try {
                is = encryptor.decodeWithPrefixStream(is);
            } catch (IOException e) {
                // Closes the raw stream if wrapping it fails, so the file handle is not left open.
                is.close();
                throw e;
            }
        }
        return is;
    }

    @Override
    public synchronized Data getData(String tag, String key) throws IOException {
        File path = baseFile;
        if (null!= tag && !tag.isEmpty()) {
            path = new File(path, tag);
        }

        final File dataFile = new File(path, key + ".cdata");

        String defaultMimeType = null;
        if (dataFile.exists())  {
            final File propFile = new File(path, key + ".properties");

            final Properties props = new Properties();
            if (propFile.exists()) {
                FileInputStream fis = new FileInputStream(propFile);
                props.load(fis);
                fis.close();

                // Unlike openStream, this reports an expired entry as missing but leaves its files
                // for the cleanup job.
                if (isExpired(props, null)) {
                    return null;
                }

                defaultMimeType = props.getProperty(MIME_TYPE);
            }

            // Entries stored without a MIME type fall back to a generic binary type.
            final String dataMimeType = (null != defaultMimeType) ? defaultMimeType : "application/octet-stream";

            return new Data() {
                @Override
                public String getMimeType() {
                    return dataMimeType;
                }

                @Override
                public InputStream getInputStream() throws IOException {
                    // Each call opens a new stream and decrypts it using the sidecar that was
                    // loaded at lookup time.
                    return applyEncryptionAsRequired(dataFile, props);
                }

                @Override
                public long getSize() {
                    // Size is not tracked and is reported as -1.
                    return -1;
                }

                @Override
                public void dispose() {

                }
            };
        }

        return null;
    }

    @Override
    public synchronized void clear(String tag) throws IOException {
        // A null tag clears the whole base directory. A directory is emptied and then recreated,
        // so later writes find it in place.
        File path = baseFile;
        if (null != tag && !"".equals(path)) {
            path = new File(baseFile, tag);
        }

        // Will serialize concurrent calls to prevent parallel deletion as well
        if (path.exists()) {
            if (path.isDirectory()) {
                deleteDirectory(path);
                path.mkdirs();
            } else {
                path.delete();
            }
        }
    }

    /**
     * Deletes files and subdirectories depth first, then the directory itself. An argument that is
     * not a directory is left alone.
     */
    public static void deleteDirectory(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                File child = new File(dir, children[i]);
                if (child.isDirectory()) {
                    deleteDirectory(child);
                    child.delete();
                } else {
                    child.delete();
                }
            }
            dir.delete();
        }
    }

    /**
     * Cuts the name at the first dot: "k1.cdata" gives "k1", while a name starting with a dot,
     * such as ".x", is returned whole.
     */
    protected String toKey(final File file) {
        final String key = file.getName();
        final int pos = key.indexOf('.');
        return pos > 0 ? key.substring(0, pos) : key;
    }

    /**
     * Entries without an expiry never expire. The bound is inclusive, so an entry with expiry 1000
     * is expired when now is 1000. A null now means the current clock time.
     */
    protected boolean isExpired(final Properties props, Long now) {
        if (null==now) {
            now = System.currentTimeMillis();
        }

        final String expTmStr = props.getProperty(EXPIRY_DATE_TM);
        if (null != expTmStr) {
            long expTm = Long.parseLong(expTmStr);
            return expTm <= now;
        }

        return false;
    }
}
