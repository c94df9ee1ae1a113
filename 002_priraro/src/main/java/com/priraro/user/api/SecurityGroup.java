/*
 * Declares the SecurityGroup resource: a required, searchable name, optional distinguished name
 * and description, and a relationship to the users that belong to the group. Type and collection
 * names come from constants.
 */
package com.priraro.user.api;

import com.priraro.common.api.Description;
import com.priraro.common.api.IterableResource;
import com.priraro.model.annotations.AttributeDefinition;
import com.priraro.model.annotations.EntityDefinition;
import com.priraro.model.annotations.RelationshipDefinition;
import com.priraro.model.api.Resource;

import javax.inject.Named;

/**
 * Represents a security group
 */
@EntityDefinition(collection = SecurityGroup.ENTITY_COLLECTION)
@Named(SecurityGroup.ENTITY_TYPE)
@Description("A set of users that belong to this securitygroup")
public interface SecurityGroup
    extends Resource {

    String ENTITY_COLLECTION = "securitygroups";
    String ENTITY_TYPE = "securitygroup";

    /**
     * The only attribute marked required; the distinguished name and the description are optional.
     */
    @AttributeDefinition(required = true,searchable = true)
    @Description("A name for the securitygroup")
    String getName();

    @AttributeDefinition(required = false,searchable = true)
    @Description("The distinguished name(DN) for the securitygroup")
    String getDistinguishedName();

    @AttributeDefinition(required = false,searchable = true)
    @Description("A description of the securitygroup")
    String getDescription();

    /**
     * The relationship is declared with ownership = false, so the group refers to users rather
     * than owning them; the users come back as an iterable resource.
     */
    @RelationshipDefinition(ownership = false, instanceName = "User")
    IterableResource<? extends User> getUsers();
}
