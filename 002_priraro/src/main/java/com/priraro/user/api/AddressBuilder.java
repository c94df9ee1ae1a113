/*
 * Fluent setter contract for Address values: each method takes one string attribute and returns T,
 * the self type, so calls chain on the concrete builder.
 */
package com.priraro.user.api;

import com.priraro.model.api.ResourceBuilder;

/**
 * Builder for {@link Address} entities.
 */

public interface AddressBuilder<U extends Address, T extends AddressBuilder<U,T>> extends ResourceBuilder<U,T> {
    T type(String value);
    T streetAddress(String value);
    T floor(String value);
    T building(String value);
    T locality(String value);
    T region(String value);
    T country(String value);
    T postalCode(String value);
    T latitude(String value);
    T longitude(String value);
}
