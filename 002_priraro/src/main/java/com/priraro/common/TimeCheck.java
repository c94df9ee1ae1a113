package com.priraro.common;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Accumulates elapsed times per tag.
 */
public final class TimeCheck {

    private static final ConcurrentHashMap<String, AtomicLong[]> TOTALS = new ConcurrentHashMap<String, AtomicLong[]>();

    private TimeCheck() {
    }

    public static void recordElapsed(String tag, long elapsedMillis) {
        AtomicLong[] t = TOTALS.get(tag);
        if (null == t) {
            AtomicLong[] fresh = new AtomicLong[] {new AtomicLong(), new AtomicLong()};
            t = TOTALS.putIfAbsent(tag, fresh);
            if (null == t) {
                t = fresh;
            }
        }
        t[0].incrementAndGet();
        t[1].addAndGet(elapsedMillis);
    }

    /** Total milliseconds recorded under the tag. */
    public static long getTotal(String tag) {
        AtomicLong[] t = TOTALS.get(tag);
        return null == t ? 0L : t[1].get();
    }
}
