package com.priraro.model.impl;

import com.priraro.model.api.Resource;
import com.priraro.model.api.relations.RelationshipDefinition;
import com.priraro.model.api.relations.RelationshipDefinitionBuilder;
import com.priraro.model.api.relations.RelationshipSchema;
import com.priraro.model.api.relations.RelationshipSchemaAppender;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Relations of an entity type; relations found later are appended through the builder.
 */
public class BasicRelationshipSchema implements RelationshipSchema, RelationshipSchemaAppender {
  private final Map<String, RelationshipDefinition> relations = new LinkedHashMap<>();

  @Override
  public synchronized RelationshipDefinition getRelationshipDefinition(String name) {
    return relations.get(name);
  }

  @Override
  public synchronized Map<String, RelationshipDefinition> getRelationMap() {
    return Collections.unmodifiableMap(new LinkedHashMap<>(relations));
  }

  @Override
  public RelationshipDefinitionBuilder getDefinitionBuilder() {
    return new Builder();
  }

  @Override
  public String toString() {
    return relations.keySet().toString();
  }

  private static class Definition implements RelationshipDefinition {
    String name;
    Class<? extends Resource> fromClass;
    Class<? extends Resource> toClass;
    boolean multiValued;
    boolean ownership;
    String from = "";

    @Override
    public Class<? extends Resource> getToEntityClass() {
      return toClass;
    }

    @Override
    public boolean isMultiValued() {
      return multiValued;
    }

    @Override
    public String toString() {
      return name + (multiValued ? "[" : "") + "->" + (toClass == null ? null : toClass.getSimpleName());
    }
  }

  private class Builder implements RelationshipDefinitionBuilder {
    private final Definition def = new Definition();

    @Override
    public RelationshipDefinitionBuilder name(String name) {
      def.name = name;
      return this;
    }

    @Override
    public RelationshipDefinitionBuilder fromEntityClass(Class<? extends Resource> fromClass) {
      def.fromClass = fromClass;
      return this;
    }

    @Override
    public RelationshipDefinitionBuilder toEntityClass(Class<? extends Resource> toClass) {
      def.toClass = toClass;
      return this;
    }

    @Override
    public RelationshipDefinitionBuilder multiValued(boolean multiValued) {
      def.multiValued = multiValued;
      return this;
    }

    @Override
    public RelationshipDefinitionBuilder ownership(boolean ownership) {
      def.ownership = ownership;
      return this;
    }

    @Override
    public RelationshipDefinitionBuilder from(String from) {
      def.from = from == null ? "" : from;
      return this;
    }

    @Override
    public RelationshipDefinition build() {
      if (def.name == null) {
        throw new IllegalStateException("A relation needs a name");
      }
      synchronized (BasicRelationshipSchema.this) {
        relations.put(def.name, def);
      }
      return def;
    }

    @Override
    public String toString() {
      return def.toString();
    }
  }
}
