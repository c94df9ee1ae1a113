package com.priraro.model.api;

import com.priraro.api.MagnetUri;
import com.priraro.attributes.api.Data;
import com.priraro.attributes.api.AttributeSchema;
import com.priraro.common.api.IterableResource;
import com.priraro.inject.Contract;

import java.util.Map;

/**
 * Create, read, update, delete and query of entities, with the schemas they follow.
 */
@Contract
public interface ResourceManager extends ResourceSchemaManager {

  AttributeSchema getAttributeSchema(String type);

  ResourceQueryBuilder getQueryBuilder(Class<? extends Resource> targetClass);

  MagnetUri persist(Resource entity) throws ResourceAlreadyExistsException;

  MagnetUri persist(Resource entity, MagnetUri relativeTo, String relationship)
      throws ResourceAlreadyExistsException;

  void remove(MagnetUri entityUri, MagnetUri relativeTo, String relationship)
      throws ResourceDoesNotExistException;

  <T extends Resource> T read(MagnetUri entityUri) throws ResourceDoesNotExistException;

  <T extends Resource> T read(MagnetUri entityUri, ResourceQuery query) throws ResourceDoesNotExistException;

  <T extends Resource> T readRelated(MagnetUri entity, String relationship) throws ResourceDoesNotExistException;

  <T extends Resource> T readOneRelated(MagnetUri entity, String relationship, ResourceQuery query)
      throws ResourceDoesNotExistException;

  <T extends Resource> IterableResource<T> readRelated(MagnetUri relativeTo, String relationship,
      ResourceQuery query);

  <T extends Resource> IterableResource<T> query(String type, ResourceQuery query);

  <T extends Resource> IterableResource<T> query(Class<? extends Resource> type, ResourceQuery query);

  <T extends Resource> IterableResource<T> query(ResourceQuery query);

  void update(Resource entity) throws ResourceDoesNotExistException;

  void update(MagnetUri entityUri, Map<String, Object> keyValuePairs) throws ResourceDoesNotExistException;

  void delete(Resource entity) throws ResourceDoesNotExistException;

  void delete(MagnetUri entityUri) throws ResourceDoesNotExistException;

  Data getDataAttribute(MagnetUri toRead, String dataPropertyName) throws ResourceDoesNotExistException;

  void setDataAttribute(MagnetUri toWrite, String dataPropertyName, Data value)
      throws ResourceDoesNotExistException;
}
