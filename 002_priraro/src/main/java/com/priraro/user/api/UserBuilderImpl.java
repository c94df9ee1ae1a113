/*
 * Fluent builder for users that also implements User, so the state built so far can be read
 * through User's getters. Attributes go through _put, and to-many links (accounts, contacts,
 * security groups) go through addRelated and removeRelated. The single profile goes through
 * setRelated, and all of this state lives in BaseEntityBuilder. Each to-many link has a void add
 * method and a fluent one that does the same and returns this.
 */
package com.priraro.user.api;

import com.priraro.common.api.IterableResource;

public class UserBuilderImpl extends com.priraro.model.impl.BaseEntityBuilder<User, UserBuilderImpl> implements com.priraro.user.api.UserBuilder<User, UserBuilderImpl>, User {
    /**
     * Attribute keys, which the accessors repeat as literals; the relationship keys have no
     * constants here.
     */
    public static final String ATTR_NAME = "name";
    public static final String ATTR_PRIMARYEMAILADDRESS = "primaryEmailAddress";
    public static final String ATTR_LOCALE = "locale";

    public UserBuilderImpl(String connectorId) {
        super(connectorId);
        buildSchema(com.priraro.user.api.User.class);
    }

    public UserBuilderImpl(String scope, String entityType, String service, String atPart) {
        super(scope, entityType, service, atPart);
        buildSchema(com.priraro.user.api.User.class);
    }

    @Override
    public java.lang.String getName() {
        return (String)super.get("name");
    }

    @Override
    public UserBuilderImpl name(java.lang.String value) {
        _put("name", value);
        return this;
    }

    @Override
    public IterableResource<? extends UserAccount> getAccounts() {
        // The unchecked cast relies on the base class returning an IterableResource for
        // "accounts".
        return (IterableResource<? extends UserAccount>)super.getRelatedEntities("accounts");
    }

    public void addAccount(UserAccount account) {
        super.addRelated("accounts", account);
    }

    @Override
    public UserBuilderImpl account(UserAccount account) {
        super.addRelated("accounts", account);
        return this;
    }

    public void removeAccount(UserAccount account) {
        super.removeRelated("accounts", account);
    }

    @Override
    public java.lang.String getPrimaryEmailAddress() {
        return (String)super.get("primaryEmailAddress");
    }

    @Override
    public UserBuilderImpl primaryEmailAddress(java.lang.String value) {
        _put("primaryEmailAddress", value);
        return this;
    }

    @Override
    public Contact getProfile() {
        return (Contact)super.getRelatedEntity("profile");
    }

    /**
     * A single-valued link through setRelated, as opposed to the addRelated lists used for
     * accounts and contacts.
     */
    public void setProfile(Contact contact) {
        super.setRelated("profile", contact);
    }

    @Override
    public UserBuilderImpl profile(Contact contact) {
        super.setRelated("profile", contact);
        return this;
    }

    @Override
    public IterableResource<? extends Contact> getContacts() {
        return (IterableResource<? extends Contact>)super.getRelatedEntities("contacts");
    }

    public void addContact(Contact contact) {
        super.addRelated("contacts", contact);
    }

    @Override
    public UserBuilderImpl contact(Contact contact) {
        super.addRelated("contacts", contact);
        return this;
    }

    public void removeContact(Contact contact) {
        super.removeRelated("contacts", contact);
    }

    @Override
    public IterableResource<? extends SecurityGroup> getSecurityGroups() {
        // Every security group method in this class uses the key "securityGroups", and any new
        // method for this link must use the same spelling.
        return (IterableResource<? extends SecurityGroup>)super.getRelatedEntities("securityGroups");
    }

    /**
     * The fluent securitygroup method below performs the same add and returns this.
     */
    public void addsecuritygroup(SecurityGroup securityGroup) {
        super.addRelated("securityGroups", securityGroup);
    }

    @Override
    public UserBuilderImpl securitygroup(SecurityGroup securityGroup) {
        super.addRelated("securityGroups", securityGroup);
        return this;
    }

    /**
     * Removal exists only as void methods, with no fluent counterpart.
     */
    public void removesecuritygroup(SecurityGroup securityGroup) {
        super.removeRelated("securityGroups", securityGroup);
    }

    @Override
    public java.lang.String getLocale() {
        return (String)super.get("locale");
    }

    @Override
    public UserBuilderImpl locale(java.lang.String value) {
        _put("locale", value);
        return this;
    }
}
