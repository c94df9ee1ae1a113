/*
 * Implements the LoggedInUser builder on top of BaseNodeBuilder. The class is both the builder and
 * a LoggedInUser, so values set through the fluent methods can be read back through the getters.
 * Each attribute is a string key into the base class's storage: setters write with _put and
 * getters read with get and cast the result to String. The constructor loads the LoggedInUser
 * schema before any setter or getter can run.
 */
package com.priraro.user.api;

import com.priraro.model.impl.BaseNodeBuilder;

public class LoggedInUserBuilderImpl extends BaseNodeBuilder<LoggedInUser,LoggedInUserBuilderImpl> implements LoggedInUserBuilder<LoggedInUser,LoggedInUserBuilderImpl>,LoggedInUser {
    /**
     * These keys are the storage names for the attributes; each must match between a setter and
     * its getter, and they carry the same strings as the constants in LoggedInUserImpl.
     */
    public static final String ATTR_NAME = "name";
    public static final String ATTR_FIRSTNAME = "firstName";
    public static final String ATTR_LASTNAME = "lastName";
    public static final String ATTR_MIDDLENAME = "middleName";
    public static final String ATTR_COMPANYNAME = "companyName";
    public static final String ATTR_TITLE = "title";
    public static final String ATTR_PRIMARYEMAILADDRESS = "primaryEmailAddress";
    public static final String ATTR_PRIMARYPHONENUMBERTYPE = "primaryPhoneNumberType";
    public static final String ATTR_PRIMARYPHONENUMBER = "primaryPhoneNumber";
    public static final String ATTR_PRIMARYADDRESSTYPE = "primaryAddressType";
    public static final String ATTR_PRIMARYADDRESSSTREETADDRESS = "primaryAddressStreetAddress";
    public static final String ATTR_PRIMARYADDRESSFLOOR = "primaryAddressFloor";
    public static final String ATTR_PRIMARYADDRESSBUILDING = "primaryAddressBuilding";
    public static final String ATTR_PRIMARYADDRESSLOCALITY = "primaryAddressLocality";
    public static final String ATTR_PRIMARYADDRESSREGION = "primaryAddressRegion";
    public static final String ATTR_PRIMARYADDRESSCOUNTRY = "primaryAddressCountry";
    public static final String ATTR_PRIMARYADDRESSPOSTALCODE = "primaryAddressPostalCode";
    public static final String ATTR_PRIMARYADDRESSLATITUDE = "primaryAddressLatitude";
    public static final String ATTR_PRIMARYADDRESSLONGITUDE = "primaryAddressLongitude";

    /**
     * buildSchema is given the interface, not this class, so the attribute set is the one declared
     * on LoggedInUser.
     */
    public LoggedInUserBuilderImpl() {
        super();
        buildSchema(LoggedInUser.class);
    }
    /**
     * Every getter casts to String; since the setters here store only Strings, the cast holds
     * unless another path puts a non-String value under the same key.
     */
    @Override
    public String getName() {
        return (String)get(ATTR_NAME);
    }

    /**
     * Writes through _put and returns this, so calls such as name("a").firstName("b") chain on the
     * same instance.
     */
    @Override
    public LoggedInUserBuilderImpl name(String value) {
        _put(ATTR_NAME,value);
        return this;
    }

    /**
     * From here on, each attribute repeats the same getter and setter pair, keyed by its own ATTR
     * constant.
     */
    @Override
    public String getFirstName() {
        return (String)get(ATTR_FIRSTNAME);
    }

    @Override
    public LoggedInUserBuilderImpl firstName(String value) {
        _put(ATTR_FIRSTNAME,value);
        return this;
    }

    /**
     * A mismatched constant in either method of a pair would make the getter read a different
     * attribute from the one its setter wrote.
     */
    @Override
    public String getLastName() {
        return (String)get(ATTR_LASTNAME);
    }

    @Override
    public LoggedInUserBuilderImpl lastName(String value) {
        _put(ATTR_LASTNAME,value);
        return this;
    }

    @Override
    public String getMiddleName() {
        return (String)get(ATTR_MIDDLENAME);
    }

    @Override
    public LoggedInUserBuilderImpl middleName(String value) {
        _put(ATTR_MIDDLENAME,value);
        return this;
    }

    @Override
    public String getCompanyName() {
        return (String)get(ATTR_COMPANYNAME);
    }

    @Override
    public LoggedInUserBuilderImpl companyName(String value) {
        _put(ATTR_COMPANYNAME,value);
        return this;
    }

    @Override
    public String getTitle() {
        return (String)get(ATTR_TITLE);
    }

    @Override
    public LoggedInUserBuilderImpl title(String value) {
        _put(ATTR_TITLE,value);
        return this;
    }

    /**
     * The primary email, phone and address fields are single strings, so setting one replaces any
     * earlier value under that key.
     */
    @Override
    public String getPrimaryEmailAddress() {
        return (String)get(ATTR_PRIMARYEMAILADDRESS);
    }

    @Override
    public LoggedInUserBuilderImpl primaryEmailAddress(String value) {
        _put(ATTR_PRIMARYEMAILADDRESS,value);
        return this;
    }

    @Override
    public String getPrimaryPhoneNumberType() {
        return (String)get(ATTR_PRIMARYPHONENUMBERTYPE);
    }

    @Override
    public LoggedInUserBuilderImpl primaryPhoneNumberType(String value) {
        _put(ATTR_PRIMARYPHONENUMBERTYPE,value);
        return this;
    }

    @Override
    public String getPrimaryPhoneNumber() {
        return (String)get(ATTR_PRIMARYPHONENUMBER);
    }

    @Override
    public LoggedInUserBuilderImpl primaryPhoneNumber(String value) {
        _put(ATTR_PRIMARYPHONENUMBER,value);
        return this;
    }

    /**
     * Address parts are independent keys; setting the type does not require or clear any other
     * address field.
     */
    @Override
    public String getPrimaryAddressType() {
        return (String)get(ATTR_PRIMARYADDRESSTYPE);
    }

    @Override
    public LoggedInUserBuilderImpl primaryAddressType(String value) {
        _put(ATTR_PRIMARYADDRESSTYPE,value);
        return this;
    }

    @Override
    public String getPrimaryAddressStreetAddress() {
        return (String)get(ATTR_PRIMARYADDRESSSTREETADDRESS);
    }

    @Override
    public LoggedInUserBuilderImpl primaryAddressStreetAddress(String value) {
        _put(ATTR_PRIMARYADDRESSSTREETADDRESS,value);
        return this;
    }

    @Override
    public String getPrimaryAddressFloor() {
        return (String)get(ATTR_PRIMARYADDRESSFLOOR);
    }

    @Override
    public LoggedInUserBuilderImpl primaryAddressFloor(String value) {
        _put(ATTR_PRIMARYADDRESSFLOOR,value);
        return this;
    }

    @Override
    public String getPrimaryAddressBuilding() {
        return (String)get(ATTR_PRIMARYADDRESSBUILDING);
    }

    @Override
    public LoggedInUserBuilderImpl primaryAddressBuilding(String value) {
        _put(ATTR_PRIMARYADDRESSBUILDING,value);
        return this;
    }

    @Override
    public String getPrimaryAddressLocality() {
        return (String)get(ATTR_PRIMARYADDRESSLOCALITY);
    }

    @Override
    public LoggedInUserBuilderImpl primaryAddressLocality(String value) {
        _put(ATTR_PRIMARYADDRESSLOCALITY,value);
        return this;
    }

    @Override
    public String getPrimaryAddressRegion() {
        return (String)get(ATTR_PRIMARYADDRESSREGION);
    }

    @Override
    public LoggedInUserBuilderImpl primaryAddressRegion(String value) {
        _put(ATTR_PRIMARYADDRESSREGION,value);
        return this;
    }

    @Override
    public String getPrimaryAddressCountry() {
        return (String)get(ATTR_PRIMARYADDRESSCOUNTRY);
    }

    @Override
    public LoggedInUserBuilderImpl primaryAddressCountry(String value) {
        _put(ATTR_PRIMARYADDRESSCOUNTRY,value);
        return this;
    }

    @Override
    public String getPrimaryAddressPostalCode() {
        return (String)get(ATTR_PRIMARYADDRESSPOSTALCODE);
    }

    @Override
    public LoggedInUserBuilderImpl primaryAddressPostalCode(String value) {
        _put(ATTR_PRIMARYADDRESSPOSTALCODE,value);
        return this;
    }

    /**
     * Latitude and longitude are stored as given, with no numeric parsing or range check here.
     */
    @Override
    public String getPrimaryAddressLatitude() {
        return (String)get(ATTR_PRIMARYADDRESSLATITUDE);
    }

    @Override
    public LoggedInUserBuilderImpl primaryAddressLatitude(String value) {
        _put(ATTR_PRIMARYADDRESSLATITUDE,value);
        return this;
    }

    @Override
    public String getPrimaryAddressLongitude() {
        return (String)get(ATTR_PRIMARYADDRESSLONGITUDE);
    }

    /**
     * Last setter; like the others it writes through _put and returns this for chaining.
     */
    @Override
    public LoggedInUserBuilderImpl primaryAddressLongitude(String value) {
        _put(ATTR_PRIMARYADDRESSLONGITUDE,value);
        return this;
    }
}
