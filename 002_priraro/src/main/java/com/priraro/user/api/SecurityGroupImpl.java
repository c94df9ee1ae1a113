/*
 * A mutable security group entity built on BaseEntity. Setters write name, description and
 * distinguishedName by key through _put, and getters read them back with a String cast. The users
 * relationship is a multi-valued link handled through addRelated and removeRelated. The
 * constructors choose how the base is seeded: empty, from another resource, or addressed by
 * connector id or scope parts. Most of them then build the schema from the SecurityGroup
 * interface.
 */
package com.priraro.user.api;

import com.priraro.common.api.IterableResource;

import java.util.Collection;

public class SecurityGroupImpl extends com.priraro.model.impl.BaseEntity implements com.priraro.user.api.SecurityGroupWriteable {
    /**
     * These are the same key strings as the literals in the accessors below, so the two must stay
     * in step.
     */
    public static final String ATTR_NAME = "name";
    public static final String ATTR_DESCRIPTION = "description";
    public static final String ATTR_DISTINGUISHEDNAME = "distinguishedName";

    public SecurityGroupImpl() {
        buildSchema(com.priraro.user.api.SecurityGroup.class);
    }

    /**
     * Passes the source resource to the base constructor, then applies the SecurityGroup schema.
     */
    public SecurityGroupImpl(com.priraro.model.api.Resource item) {
        super(item);
        buildSchema(com.priraro.user.api.SecurityGroup.class);
    }

    public SecurityGroupImpl(final com.priraro.user.api.SecurityGroup item, final Collection collection) {
        super(item, collection);
    }

    public SecurityGroupImpl(java.lang.String connectorId) {
        super(connectorId);
        buildSchema(com.priraro.user.api.SecurityGroup.class);
    }

    public SecurityGroupImpl(java.lang.String scope, java.lang.String entityType, java.lang.String service, java.lang.String atPart) {
        super(scope, entityType, service, atPart);
        buildSchema(com.priraro.user.api.SecurityGroup.class);
    }

    public SecurityGroupImpl(com.priraro.user.api.SecurityGroup item, java.lang.String scope, java.lang.String entityType, java.lang.String connectorId, java.lang.String atPart) {
        super(item, scope, entityType, connectorId, atPart);
        buildSchema(com.priraro.user.api.SecurityGroup.class);
    }

    /**
     * Unlike the other constructors, this one hands the collection to buildSchema rather than to
     * the base constructor.
     */
    public SecurityGroupImpl(java.lang.String connectorId, Collection collection) {
        super(connectorId);
        buildSchema(com.priraro.user.api.SecurityGroup.class, collection);
    }

    @Override
    public java.lang.String getName() {
        // The cast throws ClassCastException if something other than a String was stored under
        // "name".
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
    public java.lang.String getDescription() {
        return (String)super.get("description");
    }

    @Override
    public void setDescription(java.lang.String value) {
        _put("description", value);
    }

    @Override
    public IterableResource<? extends User> getUsers() {
        return (IterableResource<? extends User>)super.getRelatedEntities("users");
    }

    @Override
    public void addUser(User user) {
        super.addRelated("users", user);
    }

    @Override
    public void removeUser(User user) {
        super.removeRelated("users", user);
    }
}
