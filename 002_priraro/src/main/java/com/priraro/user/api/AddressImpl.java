/*
 * Holds an Address as a mutable entity built on BaseEntity. Every getter casts the value that the
 * inherited get returns for its attribute key. Every setter writes through the inherited _put
 * under that same key and returns nothing. The constructors differ in what they hand to BaseEntity
 * first. All but one then call buildSchema over the Address interface, and the projection variant
 * also passes its projection names along.
 */
package com.priraro.user.api;

import com.priraro.model.api.Resource;
import com.priraro.model.impl.BaseEntity;

import java.util.Collection;

public class AddressImpl extends BaseEntity implements AddressWriteable {

    public static final String ATTR_TYPE = "type";
    public static final String ATTR_STREETADDRESS = "streetAddress";
    public static final String ATTR_FLOOR = "floor";
    public static final String ATTR_BUILDING = "building";
    public static final String ATTR_LOCALITY = "locality";
    public static final String ATTR_REGION = "region";
    public static final String ATTR_COUNTRY = "country";
    public static final String ATTR_POSTALCODE = "postalCode";
    public static final String ATTR_LATITUDE = "latitude";
    public static final String ATTR_LONGITUDE = "longitude";


    /**
     * No base arguments are passed, so BaseEntity's no-argument constructor runs before the schema
     * is built.
     */
    public AddressImpl() {
        buildSchema(Address.class);
    }

    /**
     * Copies from any Resource through the base constructor, yet the schema is always taken from
     * Address.class, whatever type the source has.
     */
    public AddressImpl(Resource entity) {
        super(entity);
        buildSchema(Address.class);
    }

    /**
     * Unlike the other constructors, this one makes no buildSchema call of its own; the source
     * entity and projection names go only to the base constructor.
     */
    public AddressImpl(Address addressEntity, Collection projectionNames) {
        super(addressEntity, projectionNames);
    }


    public AddressImpl(String collectionName) {
        super(collectionName);
        buildSchema(Address.class);
    }

    /**
     * The four identifying strings go to the base constructor unchanged, and the schema is built
     * afterwards.
     */
    public AddressImpl(String service, String entityType, String versionId, String entityId) {
        super(service, entityType, versionId, entityId);
        buildSchema(Address.class);
    }

    public AddressImpl(Address entity, String entityType, String versionId, String entityId,
                       String collectionName) {
        super(entity, entityType, versionId, entityId, collectionName);
        buildSchema(Address.class);
    }


    /**
     * Only the collection name reaches the base constructor; the projection names go to
     * buildSchema instead, in contrast with the entity-copy projection constructor above.
     */
    public AddressImpl(String collectionName, Collection projectionNames) {
        super(collectionName);
        buildSchema(Address.class, projectionNames);
    }


    @Override
    public String getType() {
        // The cast throws ClassCastException if a non-String value sits under this key; each
        // getter in this class works the same way.
        return (String) get(ATTR_TYPE);
    }

    @Override
    public void setType(String value) {
        // Stores under ATTR_TYPE, the key getType reads, so the two stay paired as long as both
        // keep using the constant.
        _put(ATTR_TYPE, value);
    }
    @Override
    public String getStreetAddress() {
        return (String) get(ATTR_STREETADDRESS);
    }

    @Override
    public void setStreetAddress(String value) {
        _put(ATTR_STREETADDRESS, value);
    }
    @Override
    public String getFloor() {
        return (String) get(ATTR_FLOOR);
    }

    @Override
    public void setFloor(String value) {
        _put(ATTR_FLOOR, value);
    }
    @Override
    public String getBuilding() {
        return (String) get(ATTR_BUILDING);
    }

    @Override
    public void setBuilding(String value) {
        _put(ATTR_BUILDING, value);
    }
    @Override
    public String getLocality() {
        return (String) get(ATTR_LOCALITY);
    }

    @Override
    public void setLocality(String value) {
        _put(ATTR_LOCALITY, value);
    }
    @Override
    public String getRegion() {
        return (String) get(ATTR_REGION);
    }

    @Override
    public void setRegion(String value) {
        _put(ATTR_REGION, value);
    }
    @Override
    public String getCountry() {
        return (String) get(ATTR_COUNTRY);
    }

    @Override
    public void setCountry(String value) {
        _put(ATTR_COUNTRY, value);
    }
    @Override
    public String getPostalCode() {
        return (String) get(ATTR_POSTALCODE);
    }

    @Override
    public void setPostalCode(String value) {
        _put(ATTR_POSTALCODE, value);
    }
    @Override
    public String getLatitude() {
        return (String) get(ATTR_LATITUDE);
    }

    @Override
    public void setLatitude(String value) {
        _put(ATTR_LATITUDE, value);
    }
    @Override
    public String getLongitude() {
        return (String) get(ATTR_LONGITUDE);
    }

    @Override
    public void setLongitude(String value) {
        _put(ATTR_LONGITUDE, value);
    }
}
