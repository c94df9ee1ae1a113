package com.priraro.model.impl;

import com.priraro.common.api.IterableResource;
import com.priraro.model.api.Resource;
import com.priraro.model.api.relations.RelationshipDefinition;
import com.priraro.model.api.relations.RelationshipSchema;
import com.priraro.model.api.relations.Relationships;
import com.priraro.model.api.relations.RelationshipsWriteable;
import com.priraro.spi.impl.IterableCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The related entities of one entity, kept by relation name.
 */
public class BasicRelationships implements RelationshipsWriteable {
  private RelationshipSchema schema;
  private final Map<String, List<Resource>> related = new LinkedHashMap<>();

  public BasicRelationships() {
  }

  /** A copy of another entity's relations (all when names is null). */
  public BasicRelationships(Relationships other, java.util.Collection<String> names) {
    this.schema = other.getRelationshipSchema();
    if (other instanceof BasicRelationships) {
      for (Map.Entry<String, List<Resource>> e : ((BasicRelationships) other).related.entrySet()) {
        if (names == null || names.contains(e.getKey())) {
          related.put(e.getKey(), new ArrayList<>(e.getValue()));
        }
      }
    } else if (schema != null) {
      for (String name : schema.getRelationMap().keySet()) {
        if (names == null || names.contains(name)) {
          for (Resource r : other.getRelatedEntities(name)) {
            addRelated(name, r);
          }
        }
      }
    }
  }

  @Override
  public RelationshipSchema getRelationshipSchema() {
    return schema;
  }

  @Override
  public void setRelationshipSchema(RelationshipSchema schema) {
    this.schema = schema;
  }

  @Override
  public IterableResource<Resource> getRelatedEntities(String relation) {
    List<Resource> list = related.get(relation);
    return new IterableCollection<Resource>(list == null ? Collections.<Resource>emptyList()
        : Collections.unmodifiableList(list), Resource.class);
  }

  @Override
  public Resource getRelatedEntity(String relation) {
    List<Resource> list = related.get(relation);
    return list == null || list.isEmpty() ? null : list.get(0);
  }

  @Override
  public void addRelated(String relation, Resource entity) {
    RelationshipDefinition rd = schema == null ? null : schema.getRelationshipDefinition(relation);
    if (rd != null && !rd.isMultiValued()) {
      setRelated(relation, entity);
      return;
    }
    List<Resource> list = related.get(relation);
    if (list == null) {
      list = new ArrayList<>();
      related.put(relation, list);
    }
    list.add(entity);
  }

  @Override
  public void removeRelated(String relation, Resource entity) {
    List<Resource> list = related.get(relation);
    if (list != null) {
      list.remove(entity);
    }
  }

  @Override
  public void setRelated(String relation, Resource entity) {
    List<Resource> list = new ArrayList<>();
    if (entity != null) {
      list.add(entity);
    }
    related.put(relation, list);
  }
}
