/*
 * A mutable option holder with chained setters, which the cache provider casts to and reads back.
 * temporary and ttl exclude each other: whichever is called last wins and clears the effect of the
 * other.
 */
package com.priraro.async.file.impl;

import com.priraro.async.file.FileCache;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class FileCacheOptions implements FileCache.Options {
    private String categoryType;
    private boolean isSecuritySensitive = false;
    private boolean isTemporary;
    private Date expDate;

    @Override
    public FileCache.Options categoryType(String tag) {
        this.categoryType = tag;
        return this;
    }

    public String getCategoryType() {
        return this.categoryType;
    }

    @Override
    public FileCache.Options securitySensitive(boolean val) {
        this.isSecuritySensitive = val;
        return this;
    }

    public boolean isSecuritySensitive() {
        return this.isSecuritySensitive;
    }

    @Override
    public FileCache.Options temporary(boolean val) {
        this.isTemporary = val;
        // A temporary entry carries no expiry date.
        this.expDate = null;
        return this;
    }

    public boolean isTemporary() {
        return this.isTemporary;
    }

    @Override
    public FileCache.Options ttl(long timeout, TimeUnit units) {
        // The expiry is fixed now, not when the entry is written. For example, ttl(5, MINUTES)
        // called at clock time T gives T + 300000 ms.
        long expTm = TimeUnit.MILLISECONDS.convert(timeout, units);
        this.expDate = new Date(System.currentTimeMillis() + expTm);
        this.isTemporary = false;
        return this;
    }

    public Date getExpiryDate() {
        return this.expDate;
    }
}
