package com.priraro.model.api.relations;

/**
 * A relationship schema that accepts relations found after it was built.
 */
public interface RelationshipSchemaAppender {

  RelationshipDefinitionBuilder getDefinitionBuilder();
}
