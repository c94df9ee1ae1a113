package com.priraro.model.impl;

import com.priraro.api.MagnetUri;
import com.priraro.common.api.IterableResource;
import com.priraro.model.api.Resource;
import com.priraro.model.api.ResourceWriteable;
import com.priraro.model.api.relations.Relationships;
import com.priraro.model.api.relations.RelationshipsWriteable;

import java.util.Collection;

/**
 * Base of the generated entity classes: a node with a magnet URI and relations.
 */
@SuppressWarnings("rawtypes")
public abstract class BaseEntity extends BaseNode implements ResourceWriteable {

  protected MagnetUri magnetUri;

  protected BasicRelationships relationships;

  /** The id given before the entity has a full magnet URI. */
  protected String entityId;

  protected BaseEntity() {
    relationships = new BasicRelationships();
  }

  /** An entity holding a copy of another's identity, attributes and relations. */
  protected BaseEntity(Resource other) {
    this(other, null);
  }

  /** An entity holding another's identity and the named attributes and relations. */
  @SuppressWarnings("unchecked")
  protected BaseEntity(Resource other, Collection names) {
    super(other, names);
    magnetUri = other.getMagnetUri();
    entityId = other.getId();
    relationships = new BasicRelationships(other.getRelationships(), names);
  }

  protected BaseEntity(String id) {
    this();
    entityId = id;
  }

  /** An entity whose magnet URI is made of the four parts, in MagnetUri.create order. */
  protected BaseEntity(String collection, String entityType, String domain, String id) {
    this();
    magnetUri = MagnetUri.create(collection, entityType, domain, id);
    entityId = id;
  }

  protected BaseEntity(Resource other, String collection, String entityType, String domain, String id) {
    this(other);
    magnetUri = MagnetUri.create(collection, entityType, domain, id);
    entityId = id;
  }

  @Override
  protected void buildSchema(Class<?> entityInterface, Collection names) {
    super.buildSchema(entityInterface, names);
    relationships.setRelationshipSchema(EntitySchemas.of(entityInterface).getRelationshipSchema());
  }

  @Override
  public MagnetUri getMagnetUri() {
    return magnetUri;
  }

  @Override
  public String getId() {
    return null != magnetUri ? magnetUri.getId() : entityId;
  }

  @Override
  public void setMagnetUri(MagnetUri uri) {
    if (isReadOnly()) {
      throw new IllegalStateException("Read-only entity");
    }
    magnetUri = uri;
  }

  @Override
  public Relationships getRelationships() {
    return relationships;
  }

  @Override
  public RelationshipsWriteable getRelationshipsContainerWriteable() {
    return relationships;
  }

  protected IterableResource<? extends Resource> getRelatedEntities(String relation) {
    return relationships.getRelatedEntities(relation);
  }

  protected Resource getRelatedEntity(String relation) {
    return relationships.getRelatedEntity(relation);
  }

  protected void addRelated(String relation, Resource entity) {
    checkWriteable();
    relationships.addRelated(relation, entity);
    setModified();
  }

  protected void removeRelated(String relation, Resource entity) {
    checkWriteable();
    relationships.removeRelated(relation, entity);
    setModified();
  }

  protected void setRelated(String relation, Resource entity) {
    checkWriteable();
    relationships.setRelated(relation, entity);
    setModified();
  }

  private void checkWriteable() {
    if (isReadOnly()) {
      throw new IllegalStateException("Read-only entity");
    }
  }

  @Override
  public String toString() {
    return super.toString() + (magnetUri != null ? "@" + magnetUri : "");
  }
}
