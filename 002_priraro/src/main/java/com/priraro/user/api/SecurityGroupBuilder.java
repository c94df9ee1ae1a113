/*
 * Declares a fluent SecurityGroup builder with one setter per attribute and a user method for
 * membership.
 */
package com.priraro.user.api;

import com.priraro.model.api.ResourceBuilder;

public interface SecurityGroupBuilder<U extends SecurityGroup,T extends SecurityGroupBuilder<U,T>> extends ResourceBuilder<U,T> {
    T name(String value);

    T distinguishedName(String value);

    T description(String value);

    /**
     * Takes a single User per call, unlike the iterable that getUsers returns.
     */
    T user(User value);
}
