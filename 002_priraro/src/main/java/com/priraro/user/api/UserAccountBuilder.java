/*
 * Fluent builder contract for accounts: each method sets one attribute and returns T, the concrete
 * builder type bound recursively, so a chain keeps the subtype's methods.
 */
package com.priraro.user.api;

public interface UserAccountBuilder<U extends UserAccount, T extends UserAccountBuilder<U, T>> extends com.priraro.model.api.ResourceBuilder<U, T> {
    T name(java.lang.String value);

    T distinguishedName(java.lang.String value);

    T credentialType(java.lang.String value);

    T publicCredential(byte[] value);

    T privateCredential(byte[] value);

    T authority(java.lang.String value);

    T externalAuthority(java.lang.String value);

    T automaticallyIncludedIfExternallyAuthenticated(java.lang.Boolean value);

    T salt(byte[] value);

    T certificates(java.util.List<byte[]> value);

}
