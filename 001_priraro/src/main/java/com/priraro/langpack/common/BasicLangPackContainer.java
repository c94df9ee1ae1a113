package com.priraro.langpack.common;

import com.priraro.attributes.api.AttributeSchema;
import com.priraro.attributes.api.AttributeSchemaBuilder;
import com.priraro.attributes.api.AttributeType;
import com.priraro.controller.schema.spi.common.ControllerSchemaImpl;
import com.priraro.model.api.common.BasicAttributeSchema;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * What a language pack is generated from: bean schema builders by bean name, and the builder of
 * one controller schema.
 */
public class BasicLangPackContainer implements Cloneable {

  protected final Map<String, AttributeSchemaBuilder> schemaBuilders = new LinkedHashMap<String, AttributeSchemaBuilder>();
  protected ControllerSchemaImpl.Builder controllerSchemaBuilder;

  public BasicLangPackContainer() {
  }

  /**
   * Copies the schema builders and the controller schema builder, so that later merges and
   * methods added to either container leave the other alone.
   */
  public BasicLangPackContainer(BasicLangPackContainer another) {
    for (Map.Entry<String, AttributeSchemaBuilder> e : another.schemaBuilders.entrySet()) {
      AttributeSchema s = e.getValue().build();
      this.schemaBuilders.put(e.getKey(), BasicAttributeSchema.builder().entityClass(s.getEntityClass())
          .description(s.getDescription()).collection(s.getCollection()).type(s.getType())
          .dynamic(s.isDynamic()).hasDataAttributes(s.hasDataAttributes())
          .addAttributeTypes(s, s.getSchemaMap().keySet()));
    }
    this.controllerSchemaBuilder = null == another.controllerSchemaBuilder ? null : another.controllerSchemaBuilder.copy();
  }

  /**
   * Keeps the builder under the name; if one is kept already, the attributes it lacks are added
   * to it.
   */
  public synchronized void merge(String name, AttributeSchemaBuilder schemaBuilder) {
    AttributeSchemaBuilder existing = schemaBuilders.get(name);
    if (null == existing) {
      schemaBuilders.put(name, schemaBuilder);
      return;
    }
    Set<String> known = new HashSet<String>();
    for (AttributeType<?> at : existing.build().getAttributes()) {
      known.add(at.getName());
    }
    for (AttributeType<?> at : schemaBuilder.build().getAttributes()) {
      if (known.add(at.getName())) {
        existing.addAttributeType(at.getName(), at);
      }
    }
  }

  public Map<String, AttributeSchemaBuilder> getSchemaBuilders() {
    return Collections.unmodifiableMap(schemaBuilders);
  }

  public ControllerSchemaImpl.Builder getControllerSchemaBuilder() {
    return controllerSchemaBuilder;
  }

  @Override
  public BasicLangPackContainer clone() {
    return new BasicLangPackContainer(this);
  }
}
