package com.priraro.common.api;

/**
 * A service that can be brought back to its initial state.
 */
public interface Resetable {

    void reset();
}
