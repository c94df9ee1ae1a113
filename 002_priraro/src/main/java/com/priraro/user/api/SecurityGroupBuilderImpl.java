/*
 * Builds a security group entity fluently. Each builder method writes an attribute or a "users"
 * link into the state kept by BaseEntityBuilder and returns this, so calls chain. The class also
 * implements SecurityGroup, so the same object answers the getters by reading back what the
 * chained calls stored. Both constructors run buildSchema against the SecurityGroup interface
 * after the base constructor has run.
 */
package com.priraro.user.api;

import com.priraro.common.api.IterableResource;

public class SecurityGroupBuilderImpl extends com.priraro.model.impl.BaseEntityBuilder<SecurityGroup, SecurityGroupBuilderImpl> implements com.priraro.user.api.SecurityGroupBuilder<SecurityGroup, SecurityGroupBuilderImpl>, SecurityGroup {
    /**
     * These key constants hold the same strings that the accessors below pass as literals, so
     * renaming an attribute means changing both.
     */
    public static final String ATTR_NAME = "name";
    public static final String ATTR_DESCRIPTION = "description";
    public static final String ATTR_DISTINGUISHEDNAME = "distinguishedName";

    public SecurityGroupBuilderImpl(String connectorId) {
        super(connectorId);
        buildSchema(com.priraro.user.api.SecurityGroup.class);
    }

    public SecurityGroupBuilderImpl(String scope, String entityType, String service, String atPart) {
        super(scope, entityType, service, atPart);
        buildSchema(com.priraro.user.api.SecurityGroup.class);
    }

    @Override
    public java.lang.String getName() {
        return (String)super.get("name");
    }

    @Override
    public SecurityGroupBuilderImpl name(java.lang.String value) {
        _put("name", value);
        return this;
    }

    @Override
    public java.lang.String getDistinguishedName() {
        return (String)super.get("distinguishedName");
    }

    @Override
    public SecurityGroupBuilderImpl distinguishedName(java.lang.String value) {
        _put("distinguishedName", value);
        return this;
    }

    @Override
    public java.lang.String getDescription() {
        return (String)super.get("description");
    }

    @Override
    public SecurityGroupBuilderImpl description(java.lang.String value) {
        _put("description", value);
        return this;
    }

    @Override
    public IterableResource<? extends User> getUsers() {
        // The unchecked cast relies on the base class returning an IterableResource of users for
        // the "users" key.
        return (IterableResource<? extends User>)super.getRelatedEntities("users");
    }

    public void addUser(User user) {
        super.addRelated("users", user);
    }

    /**
     * Same effect as addUser, but returns this so it can sit in a builder chain.
     */
    @Override
    public SecurityGroupBuilderImpl user(User user) {
        super.addRelated("users", user);
        return this;
    }

    public void removeUser(User user) {
        super.removeRelated("users", user);
    }
}
