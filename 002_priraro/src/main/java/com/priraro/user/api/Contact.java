package com.priraro.user.api;

import com.priraro.attributes.api.Data;
import com.priraro.common.api.Description;
import com.priraro.common.api.IterableResource;
import com.priraro.model.annotations.AttributeDefinition;
import com.priraro.model.annotations.ComponentDefinition;
import com.priraro.model.annotations.EntityDefinition;
import com.priraro.model.annotations.RelationshipDefinition;
import com.priraro.model.api.Resource;

import java.util.List;

import javax.inject.Named;

/**
 * <p>
 * Entity representing a contact in an abstract address book.
 * </p>
 * <p>
 * {@link Contact} is a container for {@link Address}, and is part of an abstract address book service.
 * </p>
 *
 */
@Named(Contact.ENTITY_TYPE)
@EntityDefinition(collection = Contact.ENTITY_COLLECTION)
@Description("A contact account for a user in the Magnet Platform")
public interface Contact extends Resource {
    String ENTITY_TYPE = "contact";
    String ENTITY_COLLECTION = "contacts";

    /**
     * The name of the contact
     *
     * @return the name
     */
    @Description("The contact's name")
    @AttributeDefinition(required = true, searchable = true)
    String getName();

    /**
     * The first name of the contact
     *
     * @return the first name
     */
    @Description("The contact's first name")
    @AttributeDefinition(required = false, searchable = true)
    String getFirstName();

    /**
     * The last name of the contact
     *
     * @return the last name
     */
    @Description("The contact's last name")
    @AttributeDefinition(required = false, searchable = true)
    String getLastName();

    /**
     * The middle name of the contact
     *
     * @return the middle name
     */
    @Description("The contact's middle name")
    @AttributeDefinition(required = false, searchable = true)
    String getMiddleName();

    /**
     * The company name of the contact
     *
     * @return the company name
     */
    @Description("The company name")
    @AttributeDefinition(required = false, searchable = true)
    String getCompanyName();

    /**
     * The title of the contact
     *
     * @return the title
     */
    @Description("The contact's title")
    @AttributeDefinition(required = false, searchable = true)
    String getTitle();

    /**
     * Image data
     *
     * @return the image data
     */
    @Description("The contact's image")
    @AttributeDefinition(required = false, searchable = true)
    Data getImage();

    /**
     * List of contact's email addresses
     *
     * @return list of email addresses
     */
    @Description("A list of email addresses")
    @AttributeDefinition(searchable = true)
    @ComponentDefinition(name="eMail", clazz = String.class)
    List<String> getEMails();

    /**
     * The contact's addresses.
     *
     * @return list of {@link Address} instances
     */
    @RelationshipDefinition(ownership = false, instanceName = "Address")
    IterableResource<? extends Address> getAddresses();
    /**
     * The contact's phone numbers.
     *
     * @return list of {@link PhoneNumber} instances
     */
    @RelationshipDefinition(ownership = false, instanceName = "PhoneNumber")
    IterableResource<? extends PhoneNumber> getPhoneNumbers();
}
