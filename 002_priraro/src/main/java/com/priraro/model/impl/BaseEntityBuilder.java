package com.priraro.model.impl;

import com.priraro.model.api.Resource;
import com.priraro.model.api.ResourceBuilder;
import com.priraro.model.api.common.EntityFactory;

/**
 * Base of the generated entity builders. A builder is an entity itself; build() gives an
 * instance of the entity class with the values set so far.
 */
public abstract class BaseEntityBuilder<U extends Resource, T extends ResourceBuilder<U, T>>
    extends BaseEntity implements ResourceBuilder<U, T> {

  protected BaseEntityBuilder(String id) {
    super(id);
  }

  protected BaseEntityBuilder(String collection, String entityType, String domain, String id) {
    super(collection, entityType, domain, id);
  }

  @Override
  @SuppressWarnings("unchecked")
  public U build() {
    Class<? extends Resource> iface =
        (Class<? extends Resource>) EntityFactory.classForName(getAttributeContainer().getAttributeSchema().getEntityClass());
    return (U) EntityFactory.getEntityCreator().createEntityFromEntity(iface, this);
  }
}
