/*
 * Fluent builder for user accounts that also implements UserAccount, so a half-built account can
 * be read through the same getters. Each builder method writes one attribute into
 * BaseEntityBuilder state with _put and returns this. Each getter reads the same key and casts the
 * value to its declared type. The owning user is the only relationship; it is set through setUser,
 * which returns nothing and so is not part of the fluent chain.
 */
package com.priraro.user.api;

public class UserAccountBuilderImpl extends com.priraro.model.impl.BaseEntityBuilder<UserAccount, UserAccountBuilderImpl> implements com.priraro.user.api.UserAccountBuilder<UserAccount, UserAccountBuilderImpl>, UserAccount {
    /**
     * Attribute key strings; the accessors below repeat them as literals, so both must change
     * together.
     */
    public static final String ATTR_AUTHORITY = "authority";
    public static final String ATTR_EXTERNALAUTHORITY = "externalAuthority";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_DISTINGUISHEDNAME = "distinguishedName";
    public static final String ATTR_CREDENTIALTYPE = "credentialType";
    public static final String ATTR_PRIVATECREDENTIAL = "privateCredential";
    public static final String ATTR_PUBLICCREDENTIAL = "publicCredential";
    public static final String ATTR_AUTOMATICALLYINCLUDEDIFEXTERNALLYAUTHENTICATED = "automaticallyIncludedIfExternallyAuthenticated";
    public static final String ATTR_SALT = "salt";
    public static final String ATTR_CERTIFICATES = "certificates";

    /**
     * Java forces super to run first, and buildSchema then takes the annotated UserAccount
     * interface as its source.
     */
    public UserAccountBuilderImpl(String connectorId) {
        super(connectorId);
        buildSchema(com.priraro.user.api.UserAccount.class);
    }

    public UserAccountBuilderImpl(String scope, String entityType, String service, String atPart) {
        super(scope, entityType, service, atPart);
        buildSchema(com.priraro.user.api.UserAccount.class);
    }

    @Override
    public java.lang.String getAuthority() {
        return (String)super.get("authority");
    }

    @Override
    public UserAccountBuilderImpl authority(java.lang.String value) {
        _put("authority", value);
        return this;
    }

    @Override
    public java.lang.String getExternalAuthority() {
        return (String)super.get("externalAuthority");
    }

    @Override
    public UserAccountBuilderImpl externalAuthority(java.lang.String value) {
        _put("externalAuthority", value);
        return this;
    }

    @Override
    public java.lang.String getName() {
        return (String)super.get("name");
    }

    @Override
    public UserAccountBuilderImpl name(java.lang.String value) {
        _put("name", value);
        return this;
    }

    @Override
    public java.lang.String getDistinguishedName() {
        return (String)super.get("distinguishedName");
    }

    @Override
    public UserAccountBuilderImpl distinguishedName(java.lang.String value) {
        _put("distinguishedName", value);
        return this;
    }

    @Override
    public java.lang.String getCredentialType() {
        return (String)super.get("credentialType");
    }

    @Override
    public UserAccountBuilderImpl credentialType(java.lang.String value) {
        _put("credentialType", value);
        return this;
    }

    @Override
    public byte[] getPrivateCredential() {
        // The cast throws ClassCastException if a value other than a byte array was stored under
        // this key.
        return (byte[])super.get("privateCredential");
    }

    @Override
    public UserAccountBuilderImpl privateCredential(byte[] value) {
        _put("privateCredential", value);
        return this;
    }

    @Override
    public byte[] getPublicCredential() {
        return (byte[])super.get("publicCredential");
    }

    @Override
    public UserAccountBuilderImpl publicCredential(byte[] value) {
        _put("publicCredential", value);
        return this;
    }

    @Override
    public User getUser() {
        return (User)super.getRelatedEntity("user");
    }

    /**
     * A single-valued link: it uses setRelated under "user", in contrast to the addRelated lists
     * used for the user-side collections.
     */
    public void setUser(User user) {
        super.setRelated("user", user);
    }

    @Override
    public java.lang.Boolean isAutomaticallyIncludedIfExternallyAuthenticated() {
        // The value is cast to the boxed Boolean, so a stored null passes through as null rather
        // than false.
        return (Boolean)super.get("automaticallyIncludedIfExternallyAuthenticated");
    }

    @Override
    public UserAccountBuilderImpl automaticallyIncludedIfExternallyAuthenticated(java.lang.Boolean value) {
        _put("automaticallyIncludedIfExternallyAuthenticated", value);
        return this;
    }

    @Override
    public byte[] getSalt() {
        return (byte[])super.get("salt");
    }

    @Override
    public UserAccountBuilderImpl salt(byte[] value) {
        _put("salt", value);
        return this;
    }

    @Override
    public java.util.List getCertificates() {
        return (java.util.List)super.get("certificates");
    }

    @Override
    public UserAccountBuilderImpl certificates(java.util.List value) {
        _put("certificates", value);
        return this;
    }
}
