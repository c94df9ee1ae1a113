/*
 * Gives a read-only LoggedInUser backed by BaseNode's attribute storage. Three constructors cover
 * an empty node, a copy from another ResourceNode, and a copy from a LoggedInUser with a sink
 * collection. Each getter reads its ATTR key and casts the value to String; this class has no
 * setters, so values come in only through the constructors or the base class.
 */
package com.priraro.user.api;

import com.priraro.model.api.ResourceNode;
import com.priraro.model.impl.BaseNode;

import java.util.Collection;

public class LoggedInUserImpl extends BaseNode implements LoggedInUser {
    /**
     * Key strings identical to those in LoggedInUserBuilderImpl; a getter returns the value stored
     * under its key, so a rename must change the key everywhere that attribute is written.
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
     * Starts empty and loads the LoggedInUser schema so the node knows its attribute set.
     */
    public LoggedInUserImpl() {
        super();
        buildSchema(LoggedInUser.class);
    }

    /**
     * Hands the source node to the base class, then loads the LoggedInUser schema over it.
     */
    public LoggedInUserImpl(ResourceNode res) {
        super(res);
        buildSchema(LoggedInUser.class);
    }

    /**
     * Passes the source and the sink to the base constructor; unlike the other two constructors,
     * this one makes no buildSchema call of its own.
     */
    public LoggedInUserImpl(LoggedInUser res, Collection sink) {
        super(res,sink);
    }
    /**
     * The getters are read-only accessors; each casts whatever the base class holds under the key
     * to String.
     */
    @Override
    public String getName() {
        return (String)get(ATTR_NAME);
    }
    @Override
    public String getFirstName() {
        return (String)get(ATTR_FIRSTNAME);
    }
    @Override
    public String getLastName() {
        return (String)get(ATTR_LASTNAME);
    }
    @Override
    public String getMiddleName() {
        return (String)get(ATTR_MIDDLENAME);
    }
    @Override
    public String getCompanyName() {
        return (String)get(ATTR_COMPANYNAME);
    }
    @Override
    public String getTitle() {
        return (String)get(ATTR_TITLE);
    }
    /**
     * The primary email, phone and address values are flat strings, one per key, not nested
     * resources.
     */
    @Override
    public String getPrimaryEmailAddress() {
        return (String)get(ATTR_PRIMARYEMAILADDRESS);
    }
    @Override
    public String getPrimaryPhoneNumberType() {
        return (String)get(ATTR_PRIMARYPHONENUMBERTYPE);
    }
    @Override
    public String getPrimaryPhoneNumber() {
        return (String)get(ATTR_PRIMARYPHONENUMBER);
    }
    @Override
    public String getPrimaryAddressType() {
        return (String)get(ATTR_PRIMARYADDRESSTYPE);
    }
    @Override
    public String getPrimaryAddressStreetAddress() {
        return (String)get(ATTR_PRIMARYADDRESSSTREETADDRESS);
    }
    @Override
    public String getPrimaryAddressFloor() {
        return (String)get(ATTR_PRIMARYADDRESSFLOOR);
    }
    @Override
    public String getPrimaryAddressBuilding() {
        return (String)get(ATTR_PRIMARYADDRESSBUILDING);
    }
    @Override
    public String getPrimaryAddressLocality() {
        return (String)get(ATTR_PRIMARYADDRESSLOCALITY);
    }
    @Override
    public String getPrimaryAddressRegion() {
        return (String)get(ATTR_PRIMARYADDRESSREGION);
    }
    @Override
    public String getPrimaryAddressCountry() {
        return (String)get(ATTR_PRIMARYADDRESSCOUNTRY);
    }
    @Override
    public String getPrimaryAddressPostalCode() {
        return (String)get(ATTR_PRIMARYADDRESSPOSTALCODE);
    }
    /**
     * Latitude and longitude come back as strings; callers must parse them for numeric use.
     */
    @Override
    public String getPrimaryAddressLatitude() {
        return (String)get(ATTR_PRIMARYADDRESSLATITUDE);
    }
    @Override
    public String getPrimaryAddressLongitude() {
        return (String)get(ATTR_PRIMARYADDRESSLONGITUDE);
    }
}
