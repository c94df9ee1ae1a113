/*
 * A mutable user account entity built on BaseEntity. Void setters write each attribute by key with
 * _put, and getters read the key back and cast it to the declared type. The owning user is held as
 * one related entity under "user". Seven constructors choose how the base is seeded: empty, from a
 * resource, from an account plus a collection, by connector id, or by scope, entity type, service
 * and at-part. Most of them then build the schema from UserAccount.
 */
package com.priraro.user.api;

import java.util.Collection;

public class UserAccountImpl extends com.priraro.model.impl.BaseEntity implements com.priraro.user.api.UserAccountWriteable {
    /**
     * Keys for BaseEntity storage; the accessors use the same strings as literals, so both must
     * change together.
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
     * Implicitly calls BaseEntity's no-argument constructor before building the schema.
     */
    public UserAccountImpl() {
        buildSchema(com.priraro.user.api.UserAccount.class);
    }

    /**
     * Passes the source resource to the base constructor, then lays the UserAccount schema over
     * the result.
     */
    public UserAccountImpl(com.priraro.model.api.Resource item) {
        super(item);
        buildSchema(com.priraro.user.api.UserAccount.class);
    }

    public UserAccountImpl(final com.priraro.user.api.UserAccount item, final Collection collection) {
        super(item, collection);
    }

    public UserAccountImpl(java.lang.String connectorId) {
        super(connectorId);
        buildSchema(com.priraro.user.api.UserAccount.class);
    }

    public UserAccountImpl(java.lang.String scope, java.lang.String entityType, java.lang.String service, java.lang.String atPart) {
        super(scope, entityType, service, atPart);
        buildSchema(com.priraro.user.api.UserAccount.class);
    }

    /**
     * Combines a source account with scope, entity type, connector id and at-part, all forwarded
     * to BaseEntity before the schema is built.
     */
    public UserAccountImpl(com.priraro.user.api.UserAccount item, java.lang.String scope, java.lang.String entityType, java.lang.String connectorId, java.lang.String atPart) {
        super(item, scope, entityType, connectorId, atPart);
        buildSchema(com.priraro.user.api.UserAccount.class);
    }

    /**
     * The only constructor that passes a collection to buildSchema; the base constructor receives
     * just the connector id.
     */
    public UserAccountImpl(java.lang.String connectorId, Collection collection) {
        super(connectorId);
        buildSchema(com.priraro.user.api.UserAccount.class, collection);
    }

    @Override
    public java.lang.String getAuthority() {
        return (String)super.get("authority");
    }

    @Override
    public void setAuthority(java.lang.String value) {
        _put("authority", value);
    }

    @Override
    public java.lang.String getExternalAuthority() {
        return (String)super.get("externalAuthority");
    }

    @Override
    public void setExternalAuthority(java.lang.String value) {
        _put("externalAuthority", value);
    }

    @Override
    public java.lang.String getName() {
        return (String)super.get("name");
    }

    @Override
    public void setName(java.lang.String value) {
        _put("name", value);
    }

    @Override
    public java.lang.String getDistinguishedName() {
        return (String)super.get("distinguishedName");
    }

    @Override
    public void setDistinguishedName(java.lang.String value) {
        _put("distinguishedName", value);
    }

    @Override
    public java.lang.String getCredentialType() {
        return (String)super.get("credentialType");
    }

    @Override
    public void setCredentialType(java.lang.String value) {
        _put("credentialType", value);
    }

    @Override
    public byte[] getPrivateCredential() {
        // The cast throws ClassCastException if something other than a byte array is stored under
        // "privateCredential".
        return (byte[])super.get("privateCredential");
    }

    @Override
    public void setPrivateCredential(byte[] value) {
        _put("privateCredential", value);
    }

    @Override
    public byte[] getPublicCredential() {
        return (byte[])super.get("publicCredential");
    }

    @Override
    public void setPublicCredential(byte[] value) {
        _put("publicCredential", value);
    }

    @Override
    public User getUser() {
        return (User)super.getRelatedEntity("user");
    }

    /**
     * setRelated keeps a single user under "user", and getUser reads the same key back with a User
     * cast.
     */
    public void setUser(User user) {
        super.setRelated("user", user);
    }

    @Override
    public java.lang.Boolean isAutomaticallyIncludedIfExternallyAuthenticated() {
        // The result is boxed, so a stored null comes back as null rather than false, and callers
        // must test for it.
        return (Boolean)super.get("automaticallyIncludedIfExternallyAuthenticated");
    }

    @Override
    public void setAutomaticallyIncludedIfExternallyAuthenticated(java.lang.Boolean value) {
        _put("automaticallyIncludedIfExternallyAuthenticated", value);
    }

    @Override
    public byte[] getSalt() {
        return (byte[])super.get("salt");
    }

    @Override
    public void setSalt(byte[] value) {
        _put("salt", value);
    }

    @Override
    public java.util.List getCertificates() {
        return (java.util.List)super.get("certificates");
    }

    @Override
    public void setCertificates(java.util.List value) {
        _put("certificates", value);
    }
}
