package com.priraro.user.api;

import com.priraro.common.api.Description;
import com.priraro.model.annotations.AttributeDefinition;
import com.priraro.model.annotations.EntityDefinition;
import com.priraro.model.api.Resource;

import javax.inject.Named;

/**
 * Entity representing an address in an abstract address book.
 */
@Description("An address in the Magnet System")
@EntityDefinition(collection = Address.ENTITY_COLLECTION)
@Named(Address.ENTITY_TYPE)
public interface Address extends Resource {
    String ENTITY_TYPE = "address";
    String ENTITY_COLLECTION = "addresses";

    /**
     * Address type
     *
     * @return the address type or label
     */
    @AttributeDefinition(required = false, searchable = true)
    @Description("The address type or label. Examples include 'work', 'home'.")
    String getType();

    /**
     * Street address
     *
     * @return the street address.
     */
    @AttributeDefinition(required = false, searchable = true)
    @Description("The street address")
    String getStreetAddress();

    /**
     * Floor identifier
     *
     * @return the floor identifier
     */
    @AttributeDefinition(required = false, searchable = true)
    @Description("The floor identifier")
    String getFloor();

    /**
     * Building identifier
     *
     * @return the building identifier
     */
    @AttributeDefinition(required = false, searchable = true)
    @Description("The building identifier.")
    String getBuilding();

    /**
     * Locality
     *
     * @return the city or locality component
     */
    @AttributeDefinition(required = false, searchable = true)
    @Description("The city or locality component.")
    String getLocality();

    /**
     * Region
     *
     * @return the state or region component
     */
    @AttributeDefinition(required = false, searchable = true)
    @Description("The state or region component.")
    String getRegion();

    /**
     * Country
     *
     * @return the country name component
     */
    @AttributeDefinition(required = false, searchable = true)
    @Description("The country name component")
    String getCountry();

    /**
     * Postal code
     *
     * @return the zipcode or postal code component
     */
    @AttributeDefinition(required = false, searchable = true)
    @Description("The zipcode or postal code component.")
    String getPostalCode();

    /**
     * Latitude
     *
     * @return the latitude of the location
     */
    @AttributeDefinition(required = false, searchable = true)
    @Description("Expresses the latitude of the location on a map.")
    String getLatitude();

    /**
     * Longitude
     *
     * @return the longitude of the location
     */
    @AttributeDefinition(required = false, searchable = true)
    @Description("Expresses the longitude of the location on a map.")
    String getLongitude();
}
