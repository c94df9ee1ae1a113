package com.priraro.common.api;

/**
 * Something that can be switched on and off.
 */
public interface Activatable {

    boolean isActive();

    void setActive(boolean active);

    /** Same as setActive(true). */
    void setActive();
}
