package com.priraro.user.api;

import com.priraro.common.api.IterableResource;
import com.priraro.model.api.Resource;
import com.priraro.model.impl.BaseEntity;

import java.util.Collection;

/**
 * Raw Collection is used for the relations taken by two of the constructors.
 */
@SuppressWarnings("rawtypes")
public class UserImpl extends BaseEntity implements UserWriteable {

    /**
     * These keys are shared by each getter and setter pair; renaming one side makes reads miss
     * values that were written.
     */
    public final static String ATTR_NAME = "name";
    public final static String ATTR_PRIMARYEMAILADDRESS = "primaryEmailAddress";
    public final static String ATTR_LOCALE = "locale";

    public UserImpl() {
        // The schema comes from the User interface. Every constructor except the
        // copy-with-relations one builds it after the base constructor has set identity.
        buildSchema(User.class);
    }
    public UserImpl(Resource r) {
        super(r);
        buildSchema(User.class);
    }
    /**
     * Create a new UserImpl entity with the given id
     * @param id the id of the entity.
     */
    public UserImpl(String id) {
        super(id);
        buildSchema(User.class);
    }
    /**
     * Create a new UserImpl entity with the MagnetUri built from service name specific pieces
     * @param collectionType the collection type of the service instance
     * @param collectionName the collection name of the service instance
     * @param entityType the entity type i.e. the data collection name
     * @param entityId the entity id
     */
    public UserImpl(String collectionType, String collectionName, String entityType, String entityId) {
        super(collectionType, collectionName, entityType, entityId);
        buildSchema(User.class);
    }
    /**
     * Create a new UserImpl based on another User entity and the given identity pieces.
     * @param other the User entity to start from
     * @param entityType the entity type
     * @param connectorId the connector id
     * @param connectorSpecificPart the connector specific part
     * @param id the entity id
     */
    public UserImpl(User other, String entityType, String connectorId, String connectorSpecificPart, String id) {
        super(other, entityType, connectorId, connectorSpecificPart, id);
        buildSchema(User.class);
    }
    /**
     * Create a new UserImpl by copying the identity of another User entity.
     * @param other
     * @param relations is the collection of relations to be replaced.
     */
    public UserImpl(User other, Collection relations) {
        super(other, relations);
    }
    /**
     * Create a new UserImpl with the given id, but copy the relations from an existing entity.
     * Since the id is different, don't copy any internal sys/sys_ fields.
     * Can be used to convert a xxxWritable entity into a UserWriteable entity or xxxImpl entity into a UserImpl entity
     * @param id is the new entity id
     * @param relations is the collection of relations to be replaced.
     */
    public UserImpl(String id, Collection relations) {
        super(id);
        // Only the id is taken from the base constructor. The relations go into buildSchema
        // instead, so the copied entity's sys/sys_ fields are not carried over.
        buildSchema(User.class, relations);
    }

    /** The name of the User. */
    @Override
    public String getName () {
        // A non-String value stored under this key makes the cast throw ClassCastException.
        return (String)get(ATTR_NAME);
    }

    /** The name of the User. */
    @Override
    public void setName (String value) {
        // All setters write through _put with the same key constant that their getter reads.
        _put(ATTR_NAME, value);
    }

    /** Get UserAccount entities associated with the User
     * The accounts is a related collection with a 1:N cardinality and ownership.
     * An UserAccount must refer to its User parent and doesn't outlive the User.
     */
    @Override
    public IterableResource<UserAccount> getAccounts () {
        // The relation name "accounts" must stay in step with addAccount, removeAccount and
        // UserAccountHelper's readRelated call.
        return (IterableResource<UserAccount> )getRelatedEntities("accounts");
    }

    /** Add a UserAccount entity to the collection of accounts
     * accounts is a related collection with a 1:N cardinality and ownership.
     * An UserAccount must refer to its User parent and doesn't outlive the User.
     */
    @Override
    public void addAccount (UserAccount value) {
        addRelated("accounts", value);
    }
    /** Remove a UserAccount entity from the collection of accounts
     * accounts is a related collection with a 1:N cardinality and ownership.
     * An UserAccount must refer to its User parent and doesn't outlive the User.
     */
    @Override
    public void removeAccount (UserAccount value) {
        removeRelated("accounts", value);
    }

    /** The primaryEmailAddress of the User. */
    @Override
    public String getPrimaryEmailAddress () {
        return (String)get(ATTR_PRIMARYEMAILADDRESS);
    }

    /** The primaryEmailAddress of the User. */
    @Override
    public void setPrimaryEmailAddress (String value) {
        _put(ATTR_PRIMARYEMAILADDRESS, value);
    }

    /** profile of the User.
     * profile is a related object with a 1:1 relationships and ownership.
     * The Contact is deleted when the parent User is.
    */
    @Override
    public Contact getProfile () {
        // The stored profile must be a Contact, or the cast throws ClassCastException.
        return (Contact)getRelatedEntity("profile");
    }
    /** profile of the User.
     * profile is a related object with a 1:1 relationships and ownership.
     * The Contact is deleted when the parent User is.
     */
    @Override
    public void setProfile (Contact value) {
        setRelated("profile", value);
    }
    /** Contacts associated with the User
     * contacts is a related collection with a 1:N cardinality and ownership.
     * An Contact must refer to its User parent and doesn't outlive the User.
     */
    @Override
    public IterableResource<Contact> getContacts () {
        return (IterableResource<Contact> )getRelatedEntities("contacts");
    }

    /** Add a Contact entity to the collection of contacts
     * contacts is a related collection with a 1:N cardinality and ownership.
     * An Contact must refer to its User parent and doesn't outlive the User.
     */
    @Override
    public void addContact (Contact value) {
        addRelated("contacts", value);
    }
    /** Remove a Contact entity from the collection of contacts
     * contacts is a related collection with a 1:N cardinality and ownership.
     * An Contact must refer to its User parent and doesn't outlive the User.
     */
    @Override
    public void removeContact (Contact value) {
        removeRelated("contacts", value);
    }
    @Override
    public IterableResource<SecurityGroup> getSecurityGroups() {
        // "securityGroups" is the relation that addsecuritygroup and removesecuritygroup modify.
        return (IterableResource<SecurityGroup>)getRelatedEntities("securityGroups");
    }

    /**
     * Adds to the same "securityGroups" relation that getSecurityGroups reads.
     */
    public void addsecuritygroup(SecurityGroup securitygroup) {
        addRelated("securityGroups",securitygroup);
    }
    public void removesecuritygroup(SecurityGroup securitygroup) {
        removeRelated("securityGroups",securitygroup);
    }


    /** The locale of the User. */
    @Override
    public String getLocale () {
        return (String)get(ATTR_LOCALE);
    }

    /** The locale of the User. */
    @Override
    public void setLocale (String value) {
        _put(ATTR_LOCALE, value);
    }
}
