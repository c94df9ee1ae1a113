/*
 * Builds PhoneNumber values on top of BaseEntityBuilder, tied to a service and, optionally, to
 * connector details. The class is both builder and PhoneNumber, so fluent setters write keyed
 * values that the getters read back.
 */
package com.priraro.user.api;

import com.priraro.model.impl.BaseEntityBuilder;

public class PhoneNumberBuilderImpl extends BaseEntityBuilder<PhoneNumber,PhoneNumberBuilderImpl> implements PhoneNumberBuilder<PhoneNumber,PhoneNumberBuilderImpl>,PhoneNumber {
    public static final String ATTR_NUMBER = "number";
    public static final String ATTR_PREFERRED = "preferred";
    public static final String ATTR_TYPE = "type";

    public PhoneNumberBuilderImpl(String service) {
        super(service);
        buildSchema(PhoneNumber.class);
    }

    /**
     * Same as the single-argument constructor, but also passes connector name, type and id to the
     * base builder.
     */
    public PhoneNumberBuilderImpl(String service, String connectorName, String connectorType, String connectorId) {
        super(service, connectorName, connectorType, connectorId);
        buildSchema(PhoneNumber.class);
    }
    @Override
    public String getNumber() {
        return (String)get(ATTR_NUMBER);
    }

    @Override
    public PhoneNumberBuilderImpl number(String value) {
        _put(ATTR_NUMBER,value);
        return this;
    }

    /**
     * Because the result is a primitive boolean, a missing value cannot come back as null; if get
     * returns null, for example when preferred(...) was never called and nothing else supplied it,
     * this throws IllegalStateException.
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
    public PhoneNumberBuilderImpl preferred(boolean value) {
        // The boolean is autoboxed to Boolean, which is what isPreferred casts back from.
        _put(ATTR_PREFERRED,value);
        return this;
    }

    @Override
    public String getType() {
        return (String)get(ATTR_TYPE);
    }

    @Override
    public PhoneNumberBuilderImpl type(String value) {
        _put(ATTR_TYPE,value);
        return this;
    }
}
