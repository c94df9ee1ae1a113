/*
 * Mutable view of Address: adds one void setter per Address getter, and also pulls in Modifiable
 * and ResourceWriteable, all three of which AddressImpl satisfies.
 */
package com.priraro.user.api;

import com.priraro.common.api.Modifiable;
import com.priraro.model.api.ResourceWriteable;

public interface AddressWriteable extends Address, Modifiable, ResourceWriteable {
    void setType(String value);
    void setStreetAddress(String value);
    void setFloor(String value);
    void setBuilding(String value);
    void setLocality(String value);
    void setRegion(String value);
    void setCountry(String value);
    void setPostalCode(String value);
    void setLatitude(String value);
    void setLongitude(String value);
}
