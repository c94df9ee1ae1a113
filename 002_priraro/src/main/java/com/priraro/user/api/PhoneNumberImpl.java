/*
 * Provides the mutable PhoneNumber entity on top of BaseEntity, with the getters and setters of
 * PhoneNumberWriteable mapped to three string keys. Several constructors cover an empty entity,
 * copies from other resources, a service with optional connector details, and a main key with a
 * sink. Most of them load the PhoneNumber schema after the base constructor runs.
 */
package com.priraro.user.api;

import com.priraro.model.api.Resource;
import com.priraro.model.impl.BaseEntity;

import java.util.Collection;

public class PhoneNumberImpl extends BaseEntity implements PhoneNumberWriteable {
    public static final String ATTR_NUMBER = "number";
    public static final String ATTR_PREFERRED = "preferred";
    public static final String ATTR_TYPE = "type";

    public PhoneNumberImpl() {
        super();
        buildSchema(PhoneNumber.class);
    }

    public PhoneNumberImpl(Resource res) {
        super(res);
        buildSchema(PhoneNumber.class);
    }

    /**
     * Leaves setup to the base constructor with the sink and makes no buildSchema call, unlike the
     * other constructors.
     */
    public PhoneNumberImpl(PhoneNumber res, Collection sink) {
        super(res,sink);
    }

    public PhoneNumberImpl(String service) {
        super(service);
        buildSchema(PhoneNumber.class);
    }

    public PhoneNumberImpl(String service, String connectorName, String connectorType, String connectorId) {
        super(service, connectorName, connectorType, connectorId);
        buildSchema(PhoneNumber.class);
    }

    /**
     * Copies from a PhoneNumber while tagging it with a service, local and remote ids and a
     * connector name.
     */
    public PhoneNumberImpl(PhoneNumber res, String service, String localId, String remoteId, String connectorName) {
        super(res, service, localId, remoteId, connectorName);
        buildSchema(PhoneNumber.class);
    }

    /**
     * The only constructor that passes the sink to buildSchema; the base class gets just the main
     * key.
     */
    public PhoneNumberImpl(String mainKey, Collection sink) {
        super(mainKey);
        buildSchema(PhoneNumber.class,sink);
    }
    @Override
    public String getNumber() {
        return (String)get(ATTR_NUMBER);
    }

    @Override
    public void setNumber(String value) {
        _put(ATTR_NUMBER,value);
    }

    /**
     * Throws IllegalStateException rather than returning a default when get yields null, since a
     * primitive boolean cannot represent an absent value.
     */
    @Override
    public boolean isPreferred() {
        Boolean v = (Boolean)get(ATTR_PREFERRED);
        if( v == null ) {
            throw new IllegalStateException();
        }
        return v;
    }

    @Override
    public void setPreferred(boolean value) {
        _put(ATTR_PREFERRED,value);
    }

    @Override
    public String getType() {
        return (String)get(ATTR_TYPE);
    }

    @Override
    public void setType(String value) {
        _put(ATTR_TYPE,value);
    }
}
