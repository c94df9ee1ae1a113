/*
 * Declares the read-only LoggedInUser entity: a resource node whose type name and collection name
 * come from constants, and whose getters are annotated as attributes with a description. Name
 * fields, contact details and a flattened primary address are all exposed as plain strings.
 */
package com.priraro.user.api;

import com.priraro.common.api.Description;
import com.priraro.model.annotations.AttributeDefinition;
import com.priraro.model.annotations.EntityDefinition;
import com.priraro.model.api.ResourceNode;

import javax.inject.Named;

@EntityDefinition(collection = LoggedInUser.ENTITY_COLLECTION)
@Description("Represents a logged in user")
@Named(LoggedInUser.ENTITY_TYPE)
public interface LoggedInUser extends ResourceNode {
    String ENTITY_TYPE = "logged-in-user";
    /**
     * Derived by appending "s": "logged-in-user" gives "logged-in-users".
     */
    String ENTITY_COLLECTION = ENTITY_TYPE + "s";

    /**
     * The only attribute marked required; every other getter here is optional, and every
     * attribute, this one included, is searchable.
     */
    @AttributeDefinition(required = true, searchable = true)
    @Description("The user's identity on the system.")
    String getName();

    @AttributeDefinition(required = false, searchable = true)
    @Description("The user's first name")
    String getFirstName();

    @AttributeDefinition(required = false, searchable = true)
    @Description("The user's last name")
    String getLastName();

    @AttributeDefinition(required = false, searchable = true)
    @Description("The user's middle name")
    String getMiddleName();

    @AttributeDefinition(required = false, searchable = true)
    @Description("The user's company name")
    String getCompanyName();

    @AttributeDefinition(required = false, searchable = true)
    @Description("The user's title")
    String getTitle();

    /**
     * Only one email, phone number and address are carried, flattened into separate string
     * attributes rather than nested Address or PhoneNumber resources.
     */
    @AttributeDefinition(required = false, searchable = true)
    @Description("The user's primary email address.")
    String getPrimaryEmailAddress();

    @AttributeDefinition(required = false, searchable = true)
    @Description("The user's primary phone number type.")
    String getPrimaryPhoneNumberType();

    @AttributeDefinition(required = false, searchable = true)
    @Description("The user's primary phone number.")
    String getPrimaryPhoneNumber();

    /**
     * The type is free text; 'work' and 'home' are examples, not an enforced set.
     */
    @AttributeDefinition(required = false, searchable = true)
    @Description("The address type or label. Examples include 'work', 'home'.")
    String getPrimaryAddressType();

    @AttributeDefinition(required = false, searchable = true)
    @Description("The street address")
    String getPrimaryAddressStreetAddress();

    @AttributeDefinition(required = false, searchable = true)
    @Description("The floor identifier")
    String getPrimaryAddressFloor();

    @AttributeDefinition(required = false, searchable = true)
    @Description("The building identifier.")
    String getPrimaryAddressBuilding();

    @AttributeDefinition(required = false, searchable = true)
    @Description("The city or locality component.")
    String getPrimaryAddressLocality();

    @AttributeDefinition(required = false, searchable = true)
    @Description("The state or region component.")
    String getPrimaryAddressRegion();

    @AttributeDefinition(required = false, searchable = true)
    @Description("The country name component")
    String getPrimaryAddressCountry();

    @AttributeDefinition(required = false, searchable = true)
    @Description("The zipcode or postal code component.")
    String getPrimaryAddressPostalCode();

    /**
     * Coordinates are held as strings, so callers must parse them before doing any numeric work.
     */
    @AttributeDefinition(required = false, searchable = true)
    @Description("Expresses the latitude of the location on a map.")
    String getPrimaryAddressLatitude();

    @AttributeDefinition(required = false, searchable = true)
    @Description("Expresses the longitude of the location on a map.")
    String getPrimaryAddressLongitude();

}
