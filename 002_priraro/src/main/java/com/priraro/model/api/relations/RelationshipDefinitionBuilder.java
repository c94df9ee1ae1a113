package com.priraro.model.api.relations;

import com.priraro.model.api.Resource;

/**
 * Builds a relation definition; build() also adds it to the schema the builder came from.
 */
public interface RelationshipDefinitionBuilder {

  RelationshipDefinitionBuilder name(String name);

  RelationshipDefinitionBuilder fromEntityClass(Class<? extends Resource> fromClass);

  RelationshipDefinitionBuilder toEntityClass(Class<? extends Resource> toClass);

  RelationshipDefinitionBuilder multiValued(boolean multiValued);

  RelationshipDefinitionBuilder ownership(boolean ownership);

  RelationshipDefinitionBuilder from(String from);

  RelationshipDefinition build();
}
