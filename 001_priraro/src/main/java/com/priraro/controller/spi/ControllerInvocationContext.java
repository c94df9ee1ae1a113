package com.priraro.controller.spi;

/**
 * The whole invocation of a controller method, taken as its sole parameter in place of the single
 * arguments.
 */
public interface ControllerInvocationContext {
}
