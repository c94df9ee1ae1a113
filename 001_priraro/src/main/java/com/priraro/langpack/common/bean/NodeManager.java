package com.priraro.langpack.common.bean;

import com.priraro.langpack.common.AbstractTypeMapper;
import com.priraro.langpack.common.LangValidator;
import com.priraro.model.api.ResourceSchemaProvider;
import com.priraro.model.api.SimpleSchemaManager;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The entity nodes of one generation run, by entity type.
 */
public class NodeManager {

  private final Map<String, ResourceNodeInfo> nodes = new TreeMap<String, ResourceNodeInfo>();
  private final AbstractTypeMapper typeMapper;
  private final LangValidator langValidator;
  private final SimpleSchemaManager schemaManager;

  public NodeManager(AbstractTypeMapper typeMapper, LangValidator langValidator, SimpleSchemaManager schemaManager) {
    this.typeMapper = typeMapper;
    this.langValidator = langValidator;
    this.schemaManager = schemaManager;
  }

  public ResourceNodeInfo addNode(ResourceSchemaProvider schema) {
    ResourceNodeInfo info = new ResourceNodeInfo(schema, typeMapper, langValidator, schemaManager, this);
    nodes.put(info.getEntityType(), info);
    return info;
  }

  /**
   * @return the node of the entity type, or null
   */
  public ResourceNodeInfo getNodeInfo(String entityType) {
    return nodes.get(entityType);
  }

  /**
   * @return the nodes ordered by entity type
   */
  public Collection<ResourceNodeInfo> getAllNodes() {
    return Collections.unmodifiableCollection(nodes.values());
  }
}
