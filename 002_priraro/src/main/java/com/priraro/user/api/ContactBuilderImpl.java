/*
 * Builds Contact values fluently while also serving as a readable Contact. Scalar attributes live
 * under string keys, written with _put and read back with get plus a cast. Addresses and phone
 * numbers are kept as relationships instead. They are added and removed through addRelated and
 * removeRelated and listed through getRelatedEntities. The fluent methods return this so calls
 * chain, while the add and remove helpers return nothing.
 */
package com.priraro.user.api;

import com.priraro.attributes.api.Data;
import com.priraro.common.api.IterableResource;
import com.priraro.model.impl.BaseEntityBuilder;

import java.util.List;

public class ContactBuilderImpl extends BaseEntityBuilder<Contact, ContactBuilderImpl> implements Contact, ContactBuilder<Contact, ContactBuilderImpl>  {

    /**
     * Keys for the scalar attributes only; the relationship names "addresses" and "phoneNumbers"
     * are written as literals in the methods below and must match across adding, removing and
     * listing.
     */
    public static final String ATTR_NAME = "name";
    public static final String ATTR_FIRSTNAME = "firstName";
    public static final String ATTR_LASTNAME = "lastName";
    public static final String ATTR_MIDDLENAME = "middleName";
    public static final String ATTR_COMPANYNAME = "companyName";
    public static final String ATTR_TITLE = "title";
    public static final String ATTR_IMAGE = "image";
    public static final String ATTR_EMAILS = "eMails";
 

    /**
     * The base builder is set up for the collection first, then Contact.class is passed to
     * buildSchema; both constructors follow this order.
     */
    public ContactBuilderImpl(String collectionName) {
        super(collectionName);
        buildSchema(Contact.class);
    }

    public ContactBuilderImpl(String service, String entityType, String connectorId, String connectorSpecificPart) {
        super(service, entityType, connectorId, connectorSpecificPart);
        buildSchema(Contact.class);
    }

    @Override
    public String getName() {
        return (String) get(ATTR_NAME);
    }

    @Override
    public ContactBuilderImpl name(String value) {
        _put(ATTR_NAME, value);
        return this;
    }
    @Override
    public String getFirstName() {
        return (String) get(ATTR_FIRSTNAME);
    }

    @Override
    public ContactBuilderImpl firstName(String value) {
        _put(ATTR_FIRSTNAME, value);
        return this;
    }
    @Override
    public String getLastName() {
        return (String) get(ATTR_LASTNAME);
    }

    @Override
    public ContactBuilderImpl lastName(String value) {
        _put(ATTR_LASTNAME, value);
        return this;
    }
    @Override
    public String getMiddleName() {
        return (String) get(ATTR_MIDDLENAME);
    }

    @Override
    public ContactBuilderImpl middleName(String value) {
        _put(ATTR_MIDDLENAME, value);
        return this;
    }
    @Override
    public String getCompanyName() {
        return (String) get(ATTR_COMPANYNAME);
    }

    @Override
    public ContactBuilderImpl companyName(String value) {
        _put(ATTR_COMPANYNAME, value);
        return this;
    }
    @Override
    public String getTitle() {
        return (String) get(ATTR_TITLE);
    }

    @Override
    public ContactBuilderImpl title(String value) {
        _put(ATTR_TITLE, value);
        return this;
    }
    @Override
    public Data getImage() {
        // The image is stored as a Data object, so any other type under ATTR_IMAGE makes this cast
        // throw ClassCastException.
        return (Data) get(ATTR_IMAGE);
    }

    @Override
    public ContactBuilderImpl image(Data value) {
        _put(ATTR_IMAGE, value);
        return this;
    }
    /**
     * The raw List return satisfies the List<String> contract through erasure; the cast checks no
     * element types, so a list holding non-strings passes through unchanged.
     */
    @Override
    public List getEMails() {
        return (List) get(ATTR_EMAILS);
    }

    /**
     * The raw List parameter lets any list be stored, and nothing here checks that its elements
     * are strings.
     */
    @Override
    public ContactBuilderImpl eMails(List value) {
        _put(ATTR_EMAILS, value);
        return this;
    }
    /**
     * Reads the related entities under "addresses", the same name that addAddress, address and
     * removeAddress write to.
     */
    @Override
    public IterableResource getAddresses() {
        return (IterableResource) getRelatedEntities("addresses");
    }

    public void addAddress(Address entity) {
        addRelated("addresses", entity);
    }

    /**
     * Same effect as addAddress, but returns this so a chain can add several addresses in turn,
     * e.g. builder.address(home).address(work).
     */
    @Override
    public ContactBuilderImpl address(Address entity) {
        addRelated("addresses", entity);
        return this;
    }

    /**
     * Unlinks the entity from "addresses"; what happens for an entity that was never added is up
     * to removeRelated.
     */
    public void removeAddress(Address entity) {
        removeRelated("addresses", entity);
    }
    /**
     * Phone numbers follow the same relationship pattern as addresses, under the name
     * "phoneNumbers".
     */
    @Override
    public IterableResource getPhoneNumbers() {
        return (IterableResource) getRelatedEntities("phoneNumbers");
    }

    public void addPhoneNumber(PhoneNumber entity) {
        addRelated("phoneNumbers", entity);
    }

    @Override
    public ContactBuilderImpl phoneNumber(PhoneNumber entity) {
        addRelated("phoneNumbers", entity);
        return this;
    }

    public void removePhoneNumber(PhoneNumber entity) {
        removeRelated("phoneNumbers", entity);
    }
}
