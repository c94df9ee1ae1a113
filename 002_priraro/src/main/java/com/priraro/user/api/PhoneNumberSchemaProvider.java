/*
 * Registers a singleton schema provider for PhoneNumber under its ENTITY_TYPE alias plus a second
 * alias, built from PhoneNumber.class.
 */
package com.priraro.user.api;

import com.priraro.inject.NamedAlias;
import com.priraro.model.api.ResourceSchemaProvider;
import com.priraro.model.impl.BaseSchemaProvider;

import javax.inject.Singleton;

/**
 * Represents a schema definition for a phone number
 */
@Singleton
@NamedAlias({PhoneNumber.ENTITY_TYPE, ""})
public class PhoneNumberSchemaProvider extends BaseSchemaProvider implements ResourceSchemaProvider {

    public PhoneNumberSchemaProvider() {
        super(PhoneNumber.class);
    }

}
