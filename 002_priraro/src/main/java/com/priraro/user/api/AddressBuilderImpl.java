/*
 * Builds Address values fluently. Each setter stores its argument under an attribute key through
 * the inherited _put and returns this. Each getter reads the same key through get and casts the
 * result to String. Because the class implements both Address and AddressBuilder, one object
 * serves as the builder and as a readable Address while it is being filled in.
 */
package com.priraro.user.api;

import com.priraro.model.impl.BaseEntityBuilder;

public class AddressBuilderImpl extends BaseEntityBuilder<Address, AddressBuilderImpl> implements Address, AddressBuilder<Address, AddressBuilderImpl>  {

    /**
     * Map keys for the attributes; the getter and setter of each field both use the same constant,
     * so a value written by one is looked up under the key the other reads.
     */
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
     * Runs the base builder setup for the collection first, then passes Address.class to
     * buildSchema; both constructors keep this two-step order.
     */
    public AddressBuilderImpl(String collectionName) {
        super(collectionName);
        buildSchema(Address.class);
    }

    /**
     * The four strings go straight to the base builder constructor, and only after it returns is
     * the schema built from Address.class.
     */
    public AddressBuilderImpl(String service, String entityType, String connectorId, String connectorSpecificPart) {
        super(service, entityType, connectorId, connectorSpecificPart);
        buildSchema(Address.class);
    }

    @Override
    public String getType() {
        // A value stored under this key that is not a String makes this cast throw
        // ClassCastException; the same holds for every getter here.
        return (String) get(ATTR_TYPE);
    }

    @Override
    public AddressBuilderImpl type(String value) {
        // Returning this keeps the chain typed as AddressBuilderImpl, e.g. new
        // AddressBuilderImpl("addresses").type("home").locality("Paris") sets two attributes in
        // one expression.
        _put(ATTR_TYPE, value);
        return this;
    }
    @Override
    public String getStreetAddress() {
        return (String) get(ATTR_STREETADDRESS);
    }

    @Override
    public AddressBuilderImpl streetAddress(String value) {
        _put(ATTR_STREETADDRESS, value);
        return this;
    }
    @Override
    public String getFloor() {
        return (String) get(ATTR_FLOOR);
    }

    @Override
    public AddressBuilderImpl floor(String value) {
        _put(ATTR_FLOOR, value);
        return this;
    }
    @Override
    public String getBuilding() {
        return (String) get(ATTR_BUILDING);
    }

    @Override
    public AddressBuilderImpl building(String value) {
        _put(ATTR_BUILDING, value);
        return this;
    }
    @Override
    public String getLocality() {
        return (String) get(ATTR_LOCALITY);
    }

    @Override
    public AddressBuilderImpl locality(String value) {
        _put(ATTR_LOCALITY, value);
        return this;
    }
    @Override
    public String getRegion() {
        return (String) get(ATTR_REGION);
    }

    @Override
    public AddressBuilderImpl region(String value) {
        _put(ATTR_REGION, value);
        return this;
    }
    @Override
    public String getCountry() {
        return (String) get(ATTR_COUNTRY);
    }

    @Override
    public AddressBuilderImpl country(String value) {
        _put(ATTR_COUNTRY, value);
        return this;
    }
    @Override
    public String getPostalCode() {
        return (String) get(ATTR_POSTALCODE);
    }

    @Override
    public AddressBuilderImpl postalCode(String value) {
        _put(ATTR_POSTALCODE, value);
        return this;
    }
    @Override
    public String getLatitude() {
        return (String) get(ATTR_LATITUDE);
    }

    @Override
    public AddressBuilderImpl latitude(String value) {
        _put(ATTR_LATITUDE, value);
        return this;
    }
    @Override
    public String getLongitude() {
        return (String) get(ATTR_LONGITUDE);
    }

    @Override
    public AddressBuilderImpl longitude(String value) {
        _put(ATTR_LONGITUDE, value);
        return this;
    }
}
