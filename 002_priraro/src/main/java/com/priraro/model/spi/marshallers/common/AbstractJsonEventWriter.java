/*
 * Turns model resources and their attribute values into a stream of JSON events. Subclasses do the
 * actual token output through the abstract writeFieldName and writeValue hooks, and the object,
 * array and null events come from JsonEventWriter. writeEntity writes a type marker, then the
 * visible attributes through writeAttributes, then, unless the container is sparse, the
 * relationships through writeRelationships, which calls writeEntity again for each related
 * resource. Every single value goes through writeJsonAttribute, which picks an output form from
 * the value's runtime class. An optional DataWriteHandler, set with setDataHandler before writing,
 * changes how Data attributes come out.
 */
package com.priraro.model.spi.marshallers.common;

import com.priraro.api.MagnetUri;
import com.priraro.attributes.api.AttributeContainer;
import com.priraro.attributes.api.AttributeSchema;
import com.priraro.attributes.api.AttributeType;
import com.priraro.attributes.api.Data;
import com.priraro.common.api.IterableResource;
import com.priraro.common.api.Reference;
import com.priraro.converters.impl.DateStringConverter;
import com.priraro.model.api.Resource;
import com.priraro.model.api.ResourceNode;
import com.priraro.model.api.projection.ResourceProjection;
import com.priraro.model.api.relations.RelationshipDefinition;
import com.priraro.model.api.relations.RelationshipSchema;
import com.priraro.model.api.relations.Relationships;
import com.priraro.model.spi.marshallers.JsonEventWriter;
import com.priraro.model.spi.marshallers.MarshallingException;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base implementation of the JsonEventWriter which models the Entity to Json relationship.
 */
public abstract class AbstractJsonEventWriter implements JsonEventWriter {

  /**
   * One converter shared by every writer instance, used only to turn Date values into strings.
   */
  private static final DateStringConverter DATE_CONVERTER = new DateStringConverter();

  /**
   * While this is null, writeJsonAttribute writes a Data value with toString(), and
   * writeAttributes writes the attribute's own name in place of a Data value.
   */
  private DataWriteHandler dataWriteHandler = null;

  protected abstract void writeFieldName(String fieldName) throws MarshallingException;

  protected abstract void writeValue(boolean value) throws MarshallingException;

  protected abstract void writeValue(double value) throws MarshallingException;

  protected abstract void writeValue(long value) throws MarshallingException;

  protected abstract void writeValue(float value) throws MarshallingException;

  protected abstract void writeValue(BigDecimal value) throws MarshallingException;

  protected abstract void writeValue(Number value) throws MarshallingException;

  protected abstract void writeValue(String value) throws MarshallingException;

  protected abstract void writeValue(byte[] value) throws MarshallingException;


  public void setDataHandler(DataWriteHandler dataHandler) {
    this.dataWriteHandler = dataHandler;
  }

  /**
   * Writes the name, then one value through the type dispatch; a null value becomes a JSON null
   * rather than being skipped.
   */
  public void writeField(String name, Object firstAttributeValue) throws MarshallingException {
    writeFieldName(name);
    writeJsonAttribute(firstAttributeValue);
  }

  /**
   * Each element goes through writeJsonAttribute separately, so one list may mix strings, numbers
   * and nested nodes; an empty collection yields an empty array.
   */
  public void writeArray(String name, Collection<? extends Object> attributeList) throws MarshallingException {
    startArray(name);
    for (Object attributeValue : attributeList) {
      writeJsonAttribute(attributeValue);
    }
    endArray();
  }

  /**
   * Order of the checks matters: null first, then Reference unwrapping, then exact wrapper
   * classes, then Date, Data, byte arrays and nodes, with toString() as the fallback. The wrapper
   * tests read attrClazz.isAssignableFrom(X.class), and since those wrappers are final they match
   * only that exact class; a Short 7 falls through to the end and is written as the string "7".
   */
  protected void writeJsonAttribute(Object firstAttributeValue) throws MarshallingException {
    // What type is the attribute value?
    if (firstAttributeValue == null) {
      writeNullValue();
      return;
    }

    Class<?> attrClazz = firstAttributeValue.getClass();

    // A Reference is unwrapped and its target dispatched again, so the wrapper never appears in
    // the output; a Reference holding null writes a JSON null.
    if (Reference.class.isInstance(firstAttributeValue)) {
      Reference myRef = Reference.class.cast(firstAttributeValue);
      writeJsonAttribute(myRef.get());
      return;
    }

    if (attrClazz.isAssignableFrom(Boolean.class)) {
      writeValue(((Boolean) firstAttributeValue).booleanValue());
    } else if (attrClazz.isAssignableFrom(Long.class)) {
      writeValue(((Long) firstAttributeValue).longValue());
    } else if (attrClazz.isAssignableFrom(BigDecimal.class)) {
      writeValue((BigDecimal) firstAttributeValue);
    } else if (attrClazz.isAssignableFrom(Integer.class)) {
      // intValue() resolves to the writeValue(long) overload, so Integer 5 is written the same way
      // as Long 5L.
      writeValue(((Integer) firstAttributeValue).intValue());
    } else if (attrClazz.isAssignableFrom(Float.class)) {
      writeValue(((Float) firstAttributeValue).floatValue());
    } else if (attrClazz.isAssignableFrom(Double.class)) {
      writeValue(((Double) firstAttributeValue).doubleValue());
    } else if (Date.class.isAssignableFrom(attrClazz)) {
      Date toWrite = Date.class.cast(firstAttributeValue);
      String stringToWrite = DATE_CONVERTER.objectToString(toWrite);
      writeValue(stringToWrite);
    } else if (Data.class.isInstance(firstAttributeValue)) {
      // The handler's content identifier wins when it returns non-null; otherwise the Data
      // object's toString() is written.
      String contentIdentifier = null;
      if (dataWriteHandler != null) {
        contentIdentifier = dataWriteHandler.handleDataAttribute(Data.class.cast(firstAttributeValue));
      }
      if (contentIdentifier != null) {
        writeValue(contentIdentifier);
      } else {
        writeValue(firstAttributeValue.toString());
      }
    } else if ((attrClazz.isArray()) && (attrClazz.getComponentType().isAssignableFrom(byte.class))) {
      writeValue((byte[]) firstAttributeValue);
    } else if (ResourceNode.class.isAssignableFrom(attrClazz)) {
      startObject();
      // Projections are checked before Resource, so an object that is both is marked with
      // "_projection-type".
      if (ResourceProjection.class.isAssignableFrom(attrClazz)) {
        ResourceProjection projection = ResourceProjection.class.cast(firstAttributeValue);
        writeField("_projection-type",
            projection.getAttributeContainer().getAttributeSchema().getType());
      } else if (Resource.class.isAssignableFrom(attrClazz)) {
        Resource toWrite = Resource.class.cast(firstAttributeValue);
        MagnetUri magnetURI = toWrite.getMagnetUri();
        if (magnetURI != null) {
          writeField("magnet-uri", magnetURI.toString());
        } else {
          writeField("magnet-type",
              toWrite.getAttributeContainer().getAttributeSchema().getType());
        }
      } else {
        ResourceNode toWrite = ResourceNode.class.cast(firstAttributeValue);
        writeField("magnet-type",
            toWrite.getAttributeContainer().getAttributeSchema().getType());
      }
      AttributeContainer attributes = ResourceNode.class.cast(firstAttributeValue).getAttributeContainer();
      AttributeSchema schema = attributes.getAttributeSchema();
      writeAttributes(attributes, schema);
      endObject();
    } else {
      // All other classes just convert to String
      writeValue(firstAttributeValue.toString());
    }
  }

  /**
   * Only entries the schema knows and marks visible are written, and null values are left out
   * entirely instead of written as JSON null. LIST-typed attributes are written as arrays, all
   * others as single fields.
   */
  public void writeAttributes(AttributeContainer container, AttributeSchema schema)
      throws MarshallingException {
    // Write the properties
    Set<Map.Entry<String, Object>> attributeSet = container.getAttributes().entrySet();
    for (Map.Entry<String, Object> attrEntry : attributeSet) {
      String attrKeyString = attrEntry.getKey();
      AttributeType<?> attrType = schema.getTypeForAttributeName(attrKeyString);
      // Check if visible type
      if ((attrType == null) || (!attrType.isVisible())) {
        continue;
      }
      Object firstAttributeValue = attrEntry.getValue();

      // Null values are skipped
      if (firstAttributeValue == null) {
        continue;
      }

      if (attrType.getActualType() == AttributeType.Type.LIST) {
        writeArray(attrKeyString, List.class.cast(firstAttributeValue));
      } else {
        // With no handler, a Data attribute named "photo" is written as "photo": "photo", so its
        // content never reaches toString().
        if ((dataWriteHandler == null) && Data.class.isInstance(firstAttributeValue)) {
          writeField(attrKeyString, attrKeyString);
        } else {
          writeField(attrKeyString, firstAttributeValue);
        }
      }
    }

  }

  /**
   * Driven by the schema's relation map rather than the container. Multi-valued relations are
   * written as arrays of objects only when they hold at least one resource, and single-valued ones
   * as a nested object only when non-null, so empty relations leave no field.
   */
  public void writeRelationships(Relationships container, RelationshipSchema schema)
      throws MarshallingException {
    for (Map.Entry<String, RelationshipDefinition> rdEntry : schema.getRelationMap().entrySet()) {
      if (rdEntry.getValue().isMultiValued()) {
        IterableResource<Resource> relatedEntities = container.getRelatedEntities(rdEntry.getKey());
        if (relatedEntities.getSize() != 0) {
          startArray(rdEntry.getKey());
          for (Resource toWrite : relatedEntities) {
            startObject();
            writeEntity(toWrite);
            endObject();
          }
          endArray();
        }
      } else {
        Resource relatedEntity = container.getRelatedEntity(rdEntry.getKey());
        if (relatedEntity != null) {
          // The name is written first and the object opened here because writeEntity only writes
          // fields into an already open object.
          writeFieldName(rdEntry.getKey());
          startObject();
          writeEntity(relatedEntity);
          endObject();
        }
      }

    }
  }

  /**
   * Expects the caller to have opened the enclosing object. The type marker is "magnet-uri" when
   * the resource has a URI, otherwise "magnet-type" with the schema type name.
   */
  public void writeEntity(Resource toWrite) throws MarshallingException {
    AttributeContainer toWriteContainer = toWrite.getAttributeContainer();
    // If we have a specific type, use that type for serialization (entity may have a base class)
    MagnetUri magnetURI = toWrite.getMagnetUri();
    if (magnetURI != null) {
      writeField("magnet-uri", magnetURI.toString());
    } else {
      writeField("magnet-type",
          toWriteContainer.getAttributeSchema().getType());
    }

    // Write properties
    writeAttributes(toWriteContainer,
        toWriteContainer.getAttributeSchema());

    // Write associations unless the container holds only some of the entity (sparse).
    if (!toWriteContainer.isSparse()) {
      Relationships rContainer = toWrite.getRelationships();
      writeRelationships(rContainer, rContainer.getRelationshipSchema());
    }

  }
}
