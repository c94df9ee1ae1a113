/*
 * Adds mutators to the read-only Contact view, together with Modifiable and ResourceWriteable.
 * Single-valued fields such as names, title, emails and image are replaced whole by set methods.
 * Addresses and phone numbers are changed one entry at a time through add and remove pairs.
 */
package com.priraro.user.api;

import com.priraro.attributes.api.Data;
import com.priraro.common.api.Modifiable;
import com.priraro.model.api.ResourceWriteable;

import java.util.List;

public interface ContactWriteable
    extends Contact, Modifiable, ResourceWriteable {

    void  setName(String name);
    void  setFirstName(String val);
    void  setLastName(String lastName);
    void  setMiddleName(String middleName);
    void  setCompanyName(String compName);
    void  setTitle(String title);
    /**
     * Replaces the whole email list in one call; there is no per-address add or remove, unlike
     * addresses and phone numbers below.
     */
    void  setEMails(List<String> val);
    void  setImage(Data val);
    void  addAddress(Address address);
    void  removeAddress(Address address);
    void  addPhoneNumber(PhoneNumber phone);
    void  removePhoneNumber(PhoneNumber phone);
}
