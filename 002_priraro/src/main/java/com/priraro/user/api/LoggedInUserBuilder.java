/*
 * Declares a fluent builder for LoggedInUser. The self-referencing type parameter T lets every
 * setter return the concrete builder type, so calls chain without casts; U is the LoggedInUser
 * type being built.
 */
package com.priraro.user.api;

import com.priraro.model.api.ResourceNodeBuilder;

public interface LoggedInUserBuilder<U extends LoggedInUser,T extends LoggedInUserBuilder<U,T>> extends ResourceNodeBuilder<U,T> {
    /**
     * Each setter takes a String, matching the getter of the same attribute in LoggedInUser.
     */
    T name(String value);

    T firstName(String value);

    T lastName(String value);

    T middleName(String value);

    T companyName(String value);

    T title(String value);

    T primaryEmailAddress(String value);

    T primaryPhoneNumberType(String value);

    T primaryPhoneNumber(String value);

    T primaryAddressType(String value);

    T primaryAddressStreetAddress(String value);

    T primaryAddressFloor(String value);

    T primaryAddressBuilding(String value);

    T primaryAddressLocality(String value);

    T primaryAddressRegion(String value);

    T primaryAddressCountry(String value);

    T primaryAddressPostalCode(String value);

    T primaryAddressLatitude(String value);

    T primaryAddressLongitude(String value);
}
