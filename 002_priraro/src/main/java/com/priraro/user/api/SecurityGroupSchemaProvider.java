/*
 * Supplies the SecurityGroup resource schema to the injector as one shared instance, registered
 * under the aliases listed in NamedAlias.
 */
package com.priraro.user.api;

import com.priraro.inject.NamedAlias;
import com.priraro.model.api.ResourceSchemaProvider;

import javax.inject.Singleton;

@Singleton
@NamedAlias({"securitygroup", ""})
public class SecurityGroupSchemaProvider extends com.priraro.model.impl.BaseSchemaProvider implements ResourceSchemaProvider {
    public SecurityGroupSchemaProvider() {
        super(SecurityGroup.class);
    }
}
