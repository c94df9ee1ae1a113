/*
 * Write view of a user account: it extends the read contract with Modifiable and ResourceWriteable
 * and adds one void setter per attribute. The setters match the builder's attribute methods one
 * for one. It declares no setter for the owning user.
 */
package com.priraro.user.api;

import com.priraro.model.api.ResourceWriteable;

public interface UserAccountWriteable extends com.priraro.user.api.UserAccount, com.priraro.common.api.Modifiable, ResourceWriteable {
    void setName(java.lang.String value);

    void setDistinguishedName(java.lang.String value);

    void setCredentialType(java.lang.String value);

    void setPublicCredential(byte[] value);

    void setPrivateCredential(byte[] value);

    void setAuthority(java.lang.String value);

    void setExternalAuthority(java.lang.String value);

    void setAutomaticallyIncludedIfExternallyAuthenticated(java.lang.Boolean value);

    void setSalt(byte[] value);

    void setCertificates(java.util.List<byte[]> value);

}
