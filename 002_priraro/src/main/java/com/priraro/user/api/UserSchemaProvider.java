/*
 * Provides the schema provider for User resources, kept as one shared instance through the
 * javax.inject Singleton annotation.
 */
package com.priraro.user.api;

import com.priraro.inject.NamedAlias;
import com.priraro.model.api.ResourceSchemaProvider;
import com.priraro.model.impl.BaseSchemaProvider;

import javax.inject.Singleton;

@Singleton
@NamedAlias({"user", ""})
public class UserSchemaProvider extends BaseSchemaProvider implements
    ResourceSchemaProvider {

  public UserSchemaProvider() {
    // Hands the base provider the User interface, not UserImpl, as the type to work from.
    super(User.class);
  }
}
