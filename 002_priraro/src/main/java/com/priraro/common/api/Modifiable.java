package com.priraro.common.api;

/**
 * An object that tracks whether it was changed.
 */
public interface Modifiable {

    void setModified(boolean modified);
}
