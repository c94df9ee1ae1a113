/*
 * Base command-like service whose short and long usage getters both return null until a subclass
 * overrides them.
 */
package com.priraro.cmdline.common;

import com.priraro.cmdline.CommandLike;

public abstract class AbstractCommandLike implements CommandLike {
    @Override
    public String getShortUsage() {
        return null;
    }

    @Override
    public String getLongUsage() {
        return null;
    }
}
