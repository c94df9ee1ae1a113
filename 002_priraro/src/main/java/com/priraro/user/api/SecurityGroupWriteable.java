/*
 * Write view of a security group: on top of the read-only SecurityGroup contract, it adds setters
 * for the three string attributes and add and remove methods for member users.
 */
package com.priraro.user.api;

import com.priraro.model.api.ResourceWriteable;

public interface SecurityGroupWriteable extends com.priraro.user.api.SecurityGroup, com.priraro.common.api.Modifiable, ResourceWriteable {
    void setName(java.lang.String value);

    void setDistinguishedName(java.lang.String value);

    void setDescription(java.lang.String value);

    void addUser(com.priraro.user.api.User user);

    void removeUser(com.priraro.user.api.User user);
}
