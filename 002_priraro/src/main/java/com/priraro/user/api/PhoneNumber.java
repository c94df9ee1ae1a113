/*
 * Declares the read-only PhoneNumber resource: a number, a preferred flag and a type label, each
 * described by attribute annotations, under the "phonenumber" type and the "phonenumbers"
 * collection.
 */
package com.priraro.user.api;

import com.priraro.common.api.Description;
import com.priraro.model.annotations.AttributeDefault;
import com.priraro.model.annotations.AttributeDefinition;
import com.priraro.model.annotations.EntityDefinition;
import com.priraro.model.api.Resource;

import javax.inject.Named;

@EntityDefinition(collection = PhoneNumber.ENTITY_COLLECTION)
@Description("Represents a phone number")
@Named(PhoneNumber.ENTITY_TYPE)
public interface PhoneNumber extends Resource {
    String ENTITY_COLLECTION = "phonenumbers";
    String ENTITY_TYPE = "phonenumber";

    @AttributeDefinition
    @Description("The phone number")
    String getNumber();

    /**
     * Required, with a declared default of "false"; the return type is a primitive boolean, so
     * implementations must produce a value or throw.
     */
    @AttributeDefinition(required = true)
    @Description("Whether or not this phone number is a preferred contact method")
    @AttributeDefault("false")
    boolean isPreferred();

    /**
     * The type is free text; "home" and "mobile" are examples only.
     */
    @AttributeDefinition
    @Description("The type of phone number (eg. \"home\" or \"mobile\"")
    String getType();

}
