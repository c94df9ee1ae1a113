/*
 * Declares a fluent PhoneNumber builder whose setters return the concrete builder type T for
 * chaining.
 */
package com.priraro.user.api;

import com.priraro.model.api.ResourceBuilder;

public interface PhoneNumberBuilder<U extends PhoneNumber,T extends PhoneNumberBuilder<U,T>> extends ResourceBuilder<U,T> {
    T number(String value);

    T preferred(boolean value);

    T type(String value);
}
