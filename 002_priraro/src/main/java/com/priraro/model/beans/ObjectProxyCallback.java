package com.priraro.model.beans;

import com.priraro.model.reflection.Type;

/**
 * Told of each getter call on a bean proxy; its result is what the getter returns.
 */
public interface ObjectProxyCallback {

  <U> U onPropertyInvoked(Object proxy, String propertyName, Type<U> propertyType);
}
