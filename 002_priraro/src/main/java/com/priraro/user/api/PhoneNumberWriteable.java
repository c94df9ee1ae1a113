/*
 * Extends the PhoneNumber view with one setter for each of its three attributes.
 */
package com.priraro.user.api;

import com.priraro.model.api.ResourceWriteable;

public interface PhoneNumberWriteable extends PhoneNumber,ResourceWriteable {
    void setNumber(String value);

    void setPreferred(boolean value);

    void setType(String value);
}
