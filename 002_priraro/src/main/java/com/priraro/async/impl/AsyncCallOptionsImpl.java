/*
 * Holds the options for one async call as a fluent builder: each setter stores its value and
 * returns this, so calls can be chained, and the getters hand the stored values back. The boxed
 * fields stay null until their setter runs, so readers can tell an unset option from a set one.
 */
package com.priraro.async.impl;

import com.priraro.async.AsyncCallOptions;
import com.priraro.async.Constraint;
import com.priraro.async.StateListener;

import java.util.concurrent.TimeUnit;

public class AsyncCallOptionsImpl extends AsyncCallOptions{

    protected Class<? extends Constraint> constraint;

    // Caching
    protected Long cacheAgeInMillis;
    protected boolean ignoreCacheAgeIfOffline;
    /**
     * Stays null until setCacheAge runs, and that method always sets it to true.
     */
    protected Boolean useCacheIfOffline;

    // Token & Listener
    protected String token;
    protected StateListener stateListener;

    @Override
    public AsyncCallOptions setConstraint(Class<? extends Constraint> aConstraint) {
        this.constraint = aConstraint;
        return this;
    }

    public Class<? extends Constraint> getConstraint() {
        return constraint;
    }

    @Override
    public AsyncCallOptions setCacheAge(long cacheAge, TimeUnit unit, boolean ignoreCacheAgeIfOffline) {
        // setCacheAge(5, TimeUnit.MINUTES, false) stores 300000 here; TimeUnit.convert caps an
        // overflowing result at Long.MAX_VALUE.
        this.cacheAgeInMillis = TimeUnit.MILLISECONDS.convert(cacheAge, unit);
        this.useCacheIfOffline = true;
        this.ignoreCacheAgeIfOffline = ignoreCacheAgeIfOffline;
        return this;
    }

    public Long getCacheAgeInMillis() {
        return cacheAgeInMillis;
    }

    /**
     * Returns null, not false, when setCacheAge was never called.
     */
    public Boolean useCacheIfOffline() {
        return useCacheIfOffline;
    }

    public boolean ignoreCacheAgeIfOffline() {
        return ignoreCacheAgeIfOffline;
    }

    @Override
    public AsyncCallOptions setToken(String token) {
        this.token = token;
        return this;
    }

    public String getToken() {
        return token;
    }

    @Override
    public AsyncCallOptions setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
        return this;
    }

    public StateListener getStateListener() {
        return stateListener;
    }
}
