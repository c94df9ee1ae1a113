package com.priraro.common.api;

/**
 * An object that tracks whether it was changed.
 */
public interface Modifiable {

    boolean isModified();

    void setModified();

    void setModified(boolean modified);
}
