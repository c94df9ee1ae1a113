/*
 * Fluent builder contract for Contact: scalar methods take one attribute value, address and
 * phoneNumber each take one related entity, and every method returns the self type T for chaining.
 */
package com.priraro.user.api;

import com.priraro.attributes.api.Data;
import com.priraro.model.api.ResourceBuilder;

import java.util.List;

/**
 * Builder for {@link Contact} entities.
 */

public interface ContactBuilder<U extends Contact, T extends ContactBuilder<U,T>> extends ResourceBuilder<U,T> {
    T name(String value);
    T firstName(String value);
    T lastName(String value);
    T middleName(String value);
    T companyName(String value);
    T title(String value);
    T eMails(List<String> value);
    T image(Data value);
    T address(Address value);
    T phoneNumber(PhoneNumber value);
}
