/*
 * Holds a Contact as a mutable entity built on BaseEntity. Scalar attributes are stored by key
 * through _put and read back through get, with a cast to the getter's type. Addresses and phone
 * numbers are relationships handled through addRelated, removeRelated and getRelatedEntities under
 * the names "addresses" and "phoneNumbers". Every constructor except the entity-plus-projection
 * one calls buildSchema with Contact.class after its base constructor.
 */
package com.priraro.user.api;

import com.priraro.attributes.api.Data;
import com.priraro.common.api.IterableResource;
import com.priraro.model.api.Resource;
import com.priraro.model.impl.BaseEntity;

import java.util.Collection;
import java.util.List;

public class ContactImpl extends BaseEntity implements ContactWriteable {

    public static final String ATTR_NAME = "name";
    public static final String ATTR_FIRSTNAME = "firstName";
    public static final String ATTR_LASTNAME = "lastName";
    public static final String ATTR_MIDDLENAME = "middleName";
    public static final String ATTR_COMPANYNAME = "companyName";
    public static final String ATTR_TITLE = "title";
    public static final String ATTR_IMAGE = "image";
    public static final String ATTR_EMAILS = "eMails";


    /**
     * BaseEntity's no-argument constructor runs first, then the schema is built from
     * Contact.class.
     */
    public ContactImpl() {
        buildSchema(Contact.class);
    }

    /**
     * Copies from any Resource through the base constructor, but the schema always comes from
     * Contact.class, whatever type the source has.
     */
    public ContactImpl(Resource entity) {
        super(entity);
        buildSchema(Contact.class);
    }

    /**
     * Makes no buildSchema call of its own, unlike the other constructors; the source contact and
     * projection names go only to the base constructor.
     */
    public ContactImpl(Contact contactEntity, Collection projectionNames) {
        super(contactEntity, projectionNames);
    }


    public ContactImpl(String collectionName) {
        super(collectionName);
        buildSchema(Contact.class);
    }

    public ContactImpl(String service, String entityType, String versionId, String entityId) {
        super(service, entityType, versionId, entityId);
        buildSchema(Contact.class);
    }

    public ContactImpl(Contact entity, String entityType, String versionId, String entityId,
                       String collectionName) {
        super(entity, entityType, versionId, entityId, collectionName);
        buildSchema(Contact.class);
    }


    /**
     * Here the projection names reach buildSchema rather than the base constructor, which receives
     * only the collection name.
     */
    public ContactImpl(String collectionName, Collection projectionNames) {
        super(collectionName);
        buildSchema(Contact.class, projectionNames);
    }


    @Override
    public String getName() {
        // The cast throws ClassCastException if a non-String value was stored under ATTR_NAME; the
        // other string getters behave the same way.
        return (String) get(ATTR_NAME);
    }

    @Override
    public void setName(String value) {
        _put(ATTR_NAME, value);
    }
    @Override
    public String getFirstName() {
        return (String) get(ATTR_FIRSTNAME);
    }

    @Override
    public void setFirstName(String value) {
        _put(ATTR_FIRSTNAME, value);
    }
    @Override
    public String getLastName() {
        return (String) get(ATTR_LASTNAME);
    }

    @Override
    public void setLastName(String value) {
        _put(ATTR_LASTNAME, value);
    }
    @Override
    public String getMiddleName() {
        return (String) get(ATTR_MIDDLENAME);
    }

    @Override
    public void setMiddleName(String value) {
        _put(ATTR_MIDDLENAME, value);
    }
    @Override
    public String getCompanyName() {
        return (String) get(ATTR_COMPANYNAME);
    }

    @Override
    public void setCompanyName(String value) {
        _put(ATTR_COMPANYNAME, value);
    }
    @Override
    public String getTitle() {
        return (String) get(ATTR_TITLE);
    }

    @Override
    public void setTitle(String value) {
        _put(ATTR_TITLE, value);
    }
    @Override
    public Data getImage() {
        // The image is kept as a Data object, so a value of another type under ATTR_IMAGE makes
        // this cast fail.
        return (Data) get(ATTR_IMAGE);
    }

    @Override
    public void setImage(Data value) {
        _put(ATTR_IMAGE, value);
    }
    @Override
    public List getEMails() {
        // The raw List cast checks no element types, so the List<String> contract from Contact
        // holds only if every stored list contains strings.
        return (List) get(ATTR_EMAILS);
    }

    @Override
    public void setEMails(List value) {
        // Any list is stored as given; its element types are not checked.
        _put(ATTR_EMAILS, value);
    }
    @Override
    public IterableResource getAddresses() {
        // Lists the entities linked under "addresses"; addAddress and removeAddress must keep
        // using that exact name for this list to include their changes.
        return (IterableResource) getRelatedEntities("addresses");
    }

    @Override
    public void addAddress(Address entity) {
        addRelated("addresses", entity);
    }

    @Override
    public void removeAddress(Address entity) {
        removeRelated("addresses", entity);
    }
    @Override
    public IterableResource getPhoneNumbers() {
        // Same relationship pattern as addresses, under the name "phoneNumbers", shared with
        // addPhoneNumber and removePhoneNumber.
        return (IterableResource) getRelatedEntities("phoneNumbers");
    }

    @Override
    public void addPhoneNumber(PhoneNumber entity) {
        addRelated("phoneNumbers", entity);
    }

    @Override
    public void removePhoneNumber(PhoneNumber entity) {
        removeRelated("phoneNumbers", entity);
    }
}
