/*
 * Provides the UserAccount schema to the injector as one shared instance, registered under the
 * aliases in NamedAlias, which include the entity type "account".
 */
package com.priraro.user.api;

import com.priraro.inject.NamedAlias;
import com.priraro.model.api.ResourceSchemaProvider;

import javax.inject.Singleton;

@Singleton
@NamedAlias({"account", ""})
public class UserAccountSchemaProvider extends com.priraro.model.impl.BaseSchemaProvider implements ResourceSchemaProvider {
    public UserAccountSchemaProvider() {
        super(UserAccount.class);
    }
}
