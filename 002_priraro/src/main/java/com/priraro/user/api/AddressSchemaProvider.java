package com.priraro.user.api;

import com.priraro.inject.NamedAlias;
import com.priraro.model.api.ResourceSchemaProvider;
import com.priraro.model.impl.BaseSchemaProvider;

import javax.inject.Singleton;

/**
 * Provide access to the Address schema from a PlugIn.
 */
@Singleton
@NamedAlias(value = {Address.ENTITY_TYPE, ""})
public class AddressSchemaProvider extends BaseSchemaProvider implements ResourceSchemaProvider {
    // Passes Address.class to BaseSchemaProvider. The class is a singleton and is aliased by
    // Address.ENTITY_TYPE.
    public AddressSchemaProvider() { super(Address.class); }
}
