package com.priraro.common;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Accumulates elapsed times per tag.
 */
public final class TimeCheck {

    private static final ConcurrentHashMap<String, AtomicLong> TOTALS = new ConcurrentHashMap<String, AtomicLong>();

    private TimeCheck() {
    }

    public static void recordElapsed(String tag, long elapsedMillis) {
        TOTALS.computeIfAbsent(tag, k -> new AtomicLong()).addAndGet(elapsedMillis);
    }
}
