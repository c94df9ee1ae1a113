package com.priraro.controller.spi;

/**
 * Marker of controller interfaces: interfaces whose methods can be called remotely.
 */
public interface Controller {
}
