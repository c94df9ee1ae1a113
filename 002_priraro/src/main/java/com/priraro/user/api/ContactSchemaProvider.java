/*
 * Registers a singleton schema provider for the Contact type under the alias "contact" plus a
 * second alias, handing Contact.class to the base provider, which builds the schema from it.
 */
package com.priraro.user.api;

import com.priraro.inject.NamedAlias;
import com.priraro.model.api.ResourceSchemaProvider;
import com.priraro.model.impl.BaseSchemaProvider;

import javax.inject.Singleton;

/**
 * Represents a schema definition for a contact
 */
@Singleton
@NamedAlias({"contact", ""})
public class ContactSchemaProvider
        extends BaseSchemaProvider
        implements ResourceSchemaProvider {
    public ContactSchemaProvider() {
        super(Contact.class);
    }
}
