/*
 * Read contract for a login account that belongs to a user. It restates the UserAccountPrincipal
 * getters so that each can carry schema annotations for the required, searchable and visible
 * flags. Authority and name are the required attributes, while credentials, salt and certificates
 * are optional. The owning user is a non-owning link back through the user's "accounts"
 * relationship, which is the counterpart of the owned accounts relationship declared on User.
 */
package com.priraro.user.api;

import com.priraro.common.api.Description;
import com.priraro.common.api.SecuritySensitive;
import com.priraro.model.annotations.AttributeDefinition;
import com.priraro.model.annotations.ComponentDefinition;
import com.priraro.model.annotations.EntityDefinition;
import com.priraro.model.annotations.RelationshipDefinition;
import com.priraro.model.api.Resource;
import com.priraro.security.api.idm.UserAccountPrincipal;

import java.util.List;

import javax.inject.Named;

@EntityDefinition(collection = UserAccount.ENTITY_COLLECTION)
@Named(UserAccount.ENTITY_TYPE)
@Description("An account for a user in the Magnet Platform")
public interface UserAccount extends Resource, UserAccountPrincipal {
    /**
     * Also the alias under which UserAccountSchemaProvider is registered.
     */
    String ENTITY_TYPE = "account";

    String ENTITY_COLLECTION = "accounts";

    @Override
    @AttributeDefinition(required = true, searchable = true)
    @Description("The URI of the system on which this account is valid")
    public String getAuthority();

    @Override
    @AttributeDefinition(required = false, searchable = true)
    @Description("The URI of the system on which this account is valid")
    public String getExternalAuthority();

    @Override
    @AttributeDefinition(required = true, searchable = true)
    @Description("The user's identity on that remote system. This is the user name used for login.")
    public String getName();

    @AttributeDefinition(required = false , searchable = true)
    @Description("The distinguished name to represent user's identity.")
    public String getDistinguishedName();

    @Override
    @AttributeDefinition (required = false, searchable = true)
    @Description("The credential type meaningful to the authority that governs it, or null for the default")
    public String getCredentialType();

    /**
     * This is the only attribute here declared with both visible=false and SecuritySensitive; keep
     * both if the signature changes.
     */
    @Override
    @AttributeDefinition(required = false, searchable = false, visible = false)
    @Description("The private user's credentials for local authentication.")
    @SecuritySensitive
    public byte[] getPrivateCredential();

    /**
     * Not searchable, like the private credential, but unlike it the public credential stays
     * visible.
     */
    @Override
    @AttributeDefinition(required = false, searchable = false)
    @Description("The public user's credentials for local authentication.")
    public byte[] getPublicCredential();

    @RelationshipDefinition(ownership=false,from="accounts")
    @Description("The MagnetUri of the user that owns this account")
    public User getUser();

    /**
     * The return type is a boxed Boolean, so callers must handle null as a third state besides
     * true and false.
     */
    @AttributeDefinition (required = false, searchable = false)
    @Description("Include this user account if authenticated via another user account?")
    Boolean isAutomaticallyIncludedIfExternallyAuthenticated();

    @Override
    @AttributeDefinition(required = false, searchable = false)
    @Description("The salt used to hash the private credential for the account.")
    byte[] getSalt();

    /**
     * ComponentDefinition gives the element type of the list, one byte[] per certificate, under
     * the component name "certificate".
     */
    @Override
    @AttributeDefinition(required = false, searchable = false)
    @Description("The certificates associated with the account, typically stored as userCertificate in LDAP. May be null")
    @ComponentDefinition(clazz = byte[].class, name = "certificate")
    List<byte[]> getCertificates();

}
