/*
 * Fluent builder contract for users: name, email, locale and the single profile are set directly.
 * Account, contact and securitygroup each take one related entity per call, and every method
 * returns T for chaining.
 */
package com.priraro.user.api;

public interface UserBuilder<U extends User, T extends UserBuilder<U, T>> extends com.priraro.model.api.ResourceBuilder<U, T> {
    T name(java.lang.String value);

    T primaryEmailAddress(java.lang.String value);

    T account(com.priraro.user.api.UserAccount account);

    T profile(com.priraro.user.api.Contact profile);

    T contact(com.priraro.user.api.Contact contacts);

    T securitygroup(com.priraro.user.api.SecurityGroup securitygroups);

    T locale(java.lang.String value);

}
