/*
 * Registers a singleton schema provider for LoggedInUser under its ENTITY_TYPE alias plus a second
 * alias, with the schema built from the LoggedInUser interface.
 */
package com.priraro.user.api;

import com.priraro.inject.NamedAlias;
import com.priraro.model.api.ResourceSchemaProvider;
import com.priraro.model.impl.BaseSchemaProvider;

import javax.inject.Singleton;

/**
 * Represents a schema definition for a logged in user
 */
@Singleton
@NamedAlias({LoggedInUser.ENTITY_TYPE, ""})
public class LoggedInUserSchemaProvider
        extends BaseSchemaProvider
        implements ResourceSchemaProvider {
    public LoggedInUserSchemaProvider() {
        super(LoggedInUser.class);
    }
}
