/*
 * Read contract for a user entity whose annotations define its schema. Name, primary email address
 * and locale are searchable attributes, and only name is required. Accounts, the profile and
 * contacts are owned relationships. Security groups are linked without ownership through the group
 * side's "users" relationship.
 */
package com.priraro.user.api;

import com.priraro.api.MagnetUri;
import com.priraro.common.api.Description;
import com.priraro.common.api.IterableResource;
import com.priraro.model.annotations.AttributeDefinition;
import com.priraro.model.annotations.EntityDefinition;
import com.priraro.model.annotations.RelationshipDefinition;
import com.priraro.model.api.Resource;

import javax.inject.Named;

@EntityDefinition(collection = User.ENTITY_COLLECTION)
@Named(User.ENTITY_TYPE)
@Description("A user in the Magnet Platform")
public interface User extends Resource {
    String ENTITY_TYPE = "user";

    String ENTITY_COLLECTION = "users";

    /**
     * Marker for the current user; it equals the last part passed to MAGNET_URI_ME below.
     */
    String ME = "@me";

    MagnetUri MAGNET_URI_ME = MagnetUri.create(ENTITY_COLLECTION, ENTITY_TYPE, "MAGNET", "@me");

    /**
     * Computed once, when the interface is initialized, from the URI built above.
     */
    String MAGNET_URI_ME_STRING = MAGNET_URI_ME.toString();

    @AttributeDefinition(required = true, searchable = true)
    @Description("The user's identity on the system.")
    String getName();

    @RelationshipDefinition(instanceName="Account",ownership=true)
    IterableResource<? extends com.priraro.user.api.UserAccount> getAccounts();

    @AttributeDefinition(required = false, searchable = true)
    @Description("The user's primary email address.")
    String getPrimaryEmailAddress();

    @RelationshipDefinition(ownership=true)
    Contact getProfile();

    @RelationshipDefinition(ownership=true,instanceName="Contact")
    IterableResource<? extends Contact> getContacts();

    /**
     * The from value names the "users" relationship key that the security group builder and entity
     * use for their member list.
     */
    @RelationshipDefinition(from="users",instanceName="securitygroup",ownership=false)
    IterableResource<? extends SecurityGroup> getSecurityGroups();

    @AttributeDefinition(required = false, searchable = true)
    @Description("The user's locale.")
    String getLocale();
}
