package com.priraro.user.api;

import com.priraro.model.api.ResourceWriteable;

/**
 * Mutators for User. UserImpl implements them by writing attributes or editing relation
 * collections.
 */
public interface UserWriteable extends User, ResourceWriteable {

    /** The name of the User. */
    public void setName (String value);

     /**
      * The primaryEmailAddress of the User, stored by UserImpl under ATTR_PRIMARYEMAILADDRESS.
      */
     public void setPrimaryEmailAddress (String value);

    /** Add a UserAccount entity to the collection of accounts
     * accounts is a related collection with a 1:N cardinality and ownership.
     * An UserAccount must refer to its User parent and doesn't outlive the User.
     */
    public void addAccount (UserAccount value);

    /** Remove a UserAccount entity from the collection of accounts
     * accounts is a related collection with a 1:N cardinality and ownership.
     * An UserAccount must refer to its User parent and doesn't outlive the User.
     */
    public void removeAccount (UserAccount value);

    /** profile of the User.
     * profile is a related object with a 1:1 relationships and ownership.
     * The Contact is deleted when the parent User is.
     */
    public void setProfile (Contact value);

    /** Add a Contact entity to the collection of contacts
     * contacts is a related collection with a 1:N cardinality and ownership.
     * An Contact must refer to its User parent and doesn't outlive the User.
     */
    public void addContact (Contact value);

    /** Remove a Contact entity from the collection of contacts
     * contacts is a related collection with a 1:N cardinality and ownership.
     * An Contact must refer to its User parent and doesn't outlive the User.
     */
    public void removeContact (Contact value);

    /** The locale of the User. */
    public void setLocale (String value);
}
