/*
 * Turns a stream of JSON tokens into resource nodes and entities. parseNode walks one object
 * attribute by attribute. It creates its work entity in one of two ways: up front from a supplied
 * schema, or lazily at the first array or plain value, so that a magnet-type, magnet-uri or
 * _projection-type read earlier can choose the class. When one of these control attributes arrives
 * after the entity exists, the entity is rebound to the new schema and copied into the new class.
 * Nested objects go through parseObject and arrays through parseArray, which recurse into
 * parseNode, parseEntity or parseAttributeList. Data-typed values are never stored as attributes;
 * they are handed as text to the DataReadHandler from setDataHandler, which must be set before
 * parsing or those values are only logged and dropped.
 */
package com.priraro.model.spi.marshallers.common;

import com.priraro.api.MagnetUri;
import com.priraro.attributes.api.AttributeContainerWriteable;
import com.priraro.attributes.api.AttributeSchema;
import com.priraro.attributes.api.AttributeType;
import com.priraro.attributes.api.Data;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.SimpleReference;
import com.priraro.core.NanoServices;
import com.priraro.i18n.PlatformLogMessages;
import com.priraro.model.api.EntityCreator;
import com.priraro.model.api.Resource;
import com.priraro.model.api.ResourceNode;
import com.priraro.model.api.ResourceNodeWriteable;
import com.priraro.model.api.ResourceSchemaProvider;
import com.priraro.model.api.ResourceWriteable;
import com.priraro.model.api.common.AttributeTypeBuilderFactory;
import com.priraro.model.api.projection.ResourceProjection;
import com.priraro.model.api.relations.RelationshipDefinition;
import com.priraro.model.api.relations.RelationshipSchema;
import com.priraro.model.api.relations.RelationshipsWriteable;
import com.priraro.model.spi.marshallers.JsonEventReader;
import com.priraro.model.spi.marshallers.MarshallingException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/*
    Common code for event parsers
 */
public abstract class AbstractJsonEventReader implements JsonEventReader {
    /**
     * The logger lives in a nested holder class, so PlatformLogMessages.get runs only when
     * Lazy.LOG is first touched, not when the reader class loads.
     */
    public static class Lazy {
        final public static LogMessages LOG = PlatformLogMessages.get(LogMessages.class);
    }

    /**
     * Factory for every entity, node and projection built here, and the source of the attribute
     * schema for nested node classes.
     */
    protected EntityCreator entityCreator;

    /**
     * Stays null until setDataHandler is called; while null, every Data value met during parsing
     * is reported through dataMarshallingIsLossy and skipped.
     */
    protected DataReadHandler dataReadHandler;

    @Override
    public void setDataHandler(DataReadHandler dataReadHandler) {
        this.dataReadHandler = dataReadHandler;
    }

    public AbstractJsonEventReader(EntityCreator entityCreator) {
        this.entityCreator = entityCreator;
    }

    /**
     * Passes the expected class but no schema, so parseNode defers creating the entity until a
     * control attribute, array or plain value is read.
     */
    @Override
    public ResourceNodeWriteable parseEntity(Class<?> toRead) throws MarshallingException {
        return parseNode(toRead, null);
    }

    /**
     * With neither class nor schema, the result is a plain Resource unless a magnet-type,
     * magnet-uri or _projection-type attribute names a type.
     */
    @Override
    public ResourceNodeWriteable parseNode() throws MarshallingException {
        return parseNode(null, null);
    }

    /**
     * The type string, either a magnet-type value or the entity type inside a magnet-uri, is the
     * key under which the provider is registered in the global NanoServices registry.
     */
    private ResourceSchemaProvider getSchemaForType(String type) {
        /* Try to find a schema provider registered as a nano service */
        ResourceSchemaProvider schemaProvider =
                NanoServices.getGlobalInstance().lookup(ResourceSchemaProvider.class, type);

        return schemaProvider;
    }

    /**
     * These names carry type information rather than data; parseNode reads them to pick schemas
     * and classes and never stores them as attributes.
     */
    private boolean isMagnetUriOrType(String attributeName) {
        return attributeName.equals("magnet-type") || attributeName.equals("magnet-uri")
                || attributeName.equals("_projection-type");
    }

    /**
     * The name comes from AttributeSchema.getEntityClass; a class that cannot be loaded ends
     * parsing with an unchecked PlatformRuntimeException wrapping the ClassNotFoundException.
     */
    private Class<? extends ResourceNode> getToRead(String className) {
        try {
            return (Class<? extends ResourceNode>) Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new PlatformRuntimeException("Unable to load required interface " + className, e);
        }
    }

    /**
     * Called with the start-array token next. A name found in the attribute schema becomes a typed
     * list. A name that is neither an attribute nor a relation is guessed from its first token:
     * objects become Resources, anything else becomes strings. A declared relation must be
     * multi-valued, and each of its objects is parsed as the target entity class.
     */
    private void parseArray(String attributeName, AttributeSchema attrSchema, AttributeContainerWriteable attrContainer,
                            RelationshipSchema relationSchema, RelationshipsWriteable relations) throws MarshallingException {
        consumeStartArray();

        AttributeType<?> attrType = getAttrType(attributeName, attrSchema);
        if(attrType != null) {
            parseAttributeArray(attrContainer, attrType);
        } else {
            // getTokenType only peeks, so this first element is still in the stream for the
            // branches below.
            int tokenType = getTokenType();

            RelationshipDefinition rd = null;
            if(relationSchema != null) {
                rd = relationSchema.getRelationshipDefinition(attributeName);
            }
            if(rd == null) {
                // 1: start of an object
                if(tokenType == 1) {
                    // An untyped array of objects is parsed as a list of Resource nodes, each
                    // built with the schema entityCreator gives for Resource.
                    AttributeType<?> listAttrType = (AttributeType<?>) AttributeTypeBuilderFactory.
                        getAttributeTypeBuilder(Resource.class, null).name(attributeName);
                    List<?> listToSet = parseAttributeList(attrContainer, attributeName, listAttrType);
                    if(listToSet.isEmpty() == false) {
                        // we check whether it is a relation or it is not.
                        ResourceNode first = (ResourceNode) listToSet.get(0);
                        if(Resource.class.isInstance(first)) {
                            for(Object entityObject: listToSet) {
                                relations.addRelated(attributeName, (Resource) entityObject);
                            }
                        } else {
                            // set attribute as a list of complex type
                            attrContainer.setAttribute(attributeName, listToSet);
                        }
                    }
                } else {
                    // Any other first token makes every element be read as text and converted to
                    // String.
                    AttributeType<?> listAttrType = (AttributeType<?>) AttributeTypeBuilderFactory.
                            getAttributeTypeBuilder(String.class, null).name(attributeName);
                    List<?> listToSet = parseAttributeList(attrContainer, attributeName, listAttrType);
                    attrContainer.setAttribute(attributeName, listToSet);
                }
            } else {
                // A relation declared single-valued but given as a JSON array is rejected rather
                // than reduced to one element.
                if(rd.isMultiValued() == false) {
                    throw new MarshallingException("Unrecognized array type for " + attributeName);
                }
                // 4: end of the array
                while(tokenType != 4) {
                    if(tokenType == 1) {
                        Resource toAdd = Resource.class.cast(parseEntity(rd.getToEntityClass()));
                        relations.addRelated(attributeName, toAdd);
                    } else {
                        getAttributeContent();
                    }
                    tokenType = getTokenType();
                }
            }
        }

        // parseAttributeList and the loop above both stop when they see the end-array token
        // without consuming it, so it is consumed here.
        consumeEndArray();
    }

    /**
     * The element type is built from the schema type's component class, and the list is stored
     * under the type's own name, not the JSON key.
     */
    private void parseAttributeArray(AttributeContainerWriteable attrContainer, AttributeType<?> attrType) throws MarshallingException {
        String attrKey = attrType.getName();
        AttributeType<?> listAttrType = (AttributeType<?>) AttributeTypeBuilderFactory.
                getAttributeTypeBuilder(attrType.getComponentClass(), null);
        List<?> listToSet = parseAttributeList(attrContainer, attrKey, listAttrType);
        attrContainer.setAttribute(attrKey, listToSet);
    }

    /**
     * Without a container or name, Data elements reach registerDataReference with null for both.
     */
    @Override
    public List<?> parseAttributeList(AttributeType<?> listAttrType) throws MarshallingException {
        return parseAttributeList(null, null, listAttrType);
    }

    /**
     * Expects the start-array token to be consumed already and leaves the end-array token for the
     * caller. When the list's actual class is a ResourceNode, every element must be an object and
     * is parsed with that class's schema. Otherwise each element's text goes through the list
     * type's value converter, except Data elements, which are registered with the handler instead
     * of added.
     */
    @Override
    public List<?> parseAttributeList(AttributeContainerWriteable attrContainer, String attributeName, AttributeType<?> listAttrType) throws MarshallingException {
        //this means that the next elements are ResourceNodes
        AttributeSchema elementSchema = null;
        boolean isListOfNodes = ResourceNode.class.isAssignableFrom(listAttrType.getActualClass());
        if(isListOfNodes) {
            Class<? extends ResourceNode> actualNodeClass =
                    (Class<? extends ResourceNode>) listAttrType.getActualClass();
            elementSchema = entityCreator.getAttributeSchema(actualNodeClass);
        }

        Object toAdd = null;
        List<Object> listToSet = new ArrayList<>();
        //Parse each element until the end of the array (4)
        int tokenType;
        while ((tokenType =  getTokenType()) != 4) {
            if (isListOfNodes) {
                if (tokenType == 1) {
                    toAdd = parseNode(listAttrType.getActualClass(), elementSchema);
                } else {
                    // A non-object element in a list of nodes aborts with a
                    // PlatformRuntimeException, not a MarshallingException.
                    throw new PlatformRuntimeException("Error parsing: " + elementSchema.getType());
                }
            } else {
                String contentString = getAttributeContent();
                if (Data.class.isAssignableFrom(listAttrType.getActualClass())) {
                    if (dataReadHandler != null) {
                        dataReadHandler.registerDataReference(attrContainer, attributeName, contentString);
                    } else {
                        // Without a handler the Data element is only logged as lossy.
                        Lazy.LOG.dataMarshallingIsLossy(DataReadHandler.class);
                    }
                } else {
                    toAdd = listAttrType.getValueConverter().valueOf(contentString);
                }
            }
            if(toAdd != null) {
                listToSet.add(toAdd);
            }
        }

        return listToSet;
    }


    /**
     * Class and schema may both be null. When a schema is given, the entity is created at once,
     * and the schemas used afterwards are read back from the created entity's own containers
     * rather than the argument.
     */
    private ResourceNodeWriteable parseNode(Class<?> toRead, AttributeSchema attrSchema) throws MarshallingException {
        boolean isEntity = checkIsEntity(toRead);
        boolean isProjection = false;
        RelationshipSchema relationSchema = null;
        RelationshipsWriteable relationContainer = null;

        ResourceNodeWriteable workEntity = null;
        AttributeContainerWriteable attrContainer = null;
        if(attrSchema != null) {
            //we have a schema, so we'll use that class.
            toRead = getToRead(attrSchema.getEntityClass());
            workEntity = createWorkEntity(toRead, isEntity);
            attrContainer = workEntity.getAttributeContainerWriteable();
            attrSchema = attrContainer.getAttributeSchema();

            if(isEntity) {
                ResourceWriteable entityToRead = ResourceWriteable.class.cast(workEntity);
                relationContainer = entityToRead.getRelationshipsContainerWriteable();
                relationSchema = relationContainer.getRelationshipSchema();
            }
        }

        // Consumes the object's start; the loop runs until isDocumentFinished reports this
        // object's end, and consumeEnd then closes it.
        consumeStart();
        while(!isDocumentFinished()) {
            String attributeName = getAttributeName();
            int tokenType = getTokenType();

            // 1: start of an object, 3: start of an array
            if(tokenType == 1) {
                // If no schema is known yet, attrSchema and relationSchema are null here, so
                // parseObject throws a MarshallingException for this nested object.
                parseObject(attributeName, attrSchema, attrContainer, relationSchema, relationContainer);
            } else if(tokenType == 3) {

                // we create the work entity as soon as we find an array, hoping that the magnet-types
                // come in the object before the array.
                // To avoid incorrect parsing while creating a work entity from another one, the better way
                // is to pass a schema
                if(workEntity == null) {
                    // Creating the entity at the first array fixes its class, so a magnet-type
                    // read later must convert it through copyWorkEntity.
                    workEntity = createWorkEntity(toRead, isEntity);
                    attrContainer = workEntity.getAttributeContainerWriteable();
                    attrSchema = attrContainer.getAttributeSchema();
                    isEntity = checkIsEntity(toRead);

                    if(isEntity) {
                        ResourceWriteable entityToRead = ResourceWriteable.class.cast(workEntity);
                        relationSchema = entityToRead.getRelationships().getRelationshipSchema();
                        relationContainer = entityToRead.getRelationshipsContainerWriteable();
                    }

                }
                parseArray(attributeName, attrSchema, attrContainer, relationSchema, relationContainer);
            } else if(isMagnetUriOrType(attributeName)) {
                // The control attribute's value is read as plain text before deciding which of the
                // three it is.
                String contentString = getAttributeContent();

                if(attributeName.equals("magnet-uri")) {
                    // For magnet-uri the type comes from the URI itself, and the result is always
                    // treated as an entity, so isEntity is forced to true.
                    MagnetUri magnetUri = MagnetUri.create(contentString);
                    ResourceSchemaProvider provider = getSchemaForType(magnetUri.getEntityType());

                    attrSchema = provider.getAttributeSchema();
                    relationSchema = provider.getRelationshipSchema();
                    toRead = getToRead(attrSchema.getEntityClass());
                    isEntity = true;

                    ResourceWriteable entityToRead;
                    // now workEntity can be:
                    // 1- null: then we simply create the entity using the uri
                    // 2- workEntity of the same class: then we use what magnet-uri says and apply to the entity
                    // 3- workEntity of a different class: then we convert it into an entity of that class
                    //    using the magnet uri
                    if(workEntity == null) {
                        // A fresh entity is created with the URI text passed straight to
                        // entityCreator.
                        entityToRead = entityCreator.createEntity((Class<? extends Resource>) toRead, contentString);
                    } else {
                        // we make sure that workEntity entity is cast to entity type
                        entityToRead = ResourceWriteable.class.cast(workEntity);

                        // The cast just above throws ClassCastException if the earlier work entity
                        // is a plain node rather than a resource.
                        entityToRead.setMagnetUri(MagnetUri.create(contentString));

                        // entity and toRead entity are of different actual classes, so we
                        // will create the different entity class
                        if(toRead.isInstance(workEntity) == false) {
                            //we have a real entity, lets change its schema
                            workEntity.getAttributeContainerWriteable().setSchema(attrSchema);
                            // rebind entity to the new relations and attributes

                            entityToRead.getRelationshipsContainerWriteable().setRelationshipSchema(relationSchema);
                            // The old entity is first switched to the target attribute and
                            // relationship schemas, so createEntityFromEntity receives an entity
                            // already bound to the new class's schemas.
                            entityToRead = entityCreator.createEntityFromEntity(
                                    (Class<? extends Resource>) toRead, entityToRead);
                        }
                    }

                    // The locals are repointed so that every later attribute and relation lands in
                    // the new entity.
                    workEntity = entityToRead;
                    attrContainer = workEntity.getAttributeContainerWriteable();
                    relationContainer = entityToRead.getRelationshipsContainerWriteable();
                } else if (attributeName.equals("magnet-type")) {
                    // Unlike magnet-uri, magnet-type can name a plain node class, so isEntity is
                    // recomputed from the loaded class.
                    ResourceSchemaProvider provider = getSchemaForType(contentString);
                    attrSchema = provider.getAttributeSchema();
                    relationSchema = provider.getRelationshipSchema();
                    toRead = getToRead(attrSchema.getEntityClass());
                    isEntity = checkIsEntity(toRead);

                    if(workEntity == null) {
                        // Without an earlier entity, the named class is created directly and
                        // nothing needs copying.
                        workEntity = createWorkEntity(toRead, isEntity);
                    } else if(toRead.isInstance(workEntity) == false) {
                        // entity and toRead entity are of different actual classes, so we
                        // will create the different entity class
                        if(isEntity) {
                            ResourceWriteable entityToRead = ResourceWriteable.class.cast(workEntity);
                            entityToRead.getRelationshipsContainerWriteable().setRelationshipSchema(provider.getRelationshipSchema());
                        }
                        workEntity.getAttributeContainerWriteable().setSchema(attrSchema);
                        // copyWorkEntity builds the named class from the old node after its
                        // schemas were swapped to match.
                        workEntity = copyWorkEntity(toRead, isEntity, workEntity);
                    }

                    attrContainer = workEntity.getAttributeContainerWriteable();
                    if(isEntity) {
                        ResourceWriteable entityToRead = ResourceWriteable.class.cast(workEntity);
                        relationContainer = entityToRead.getRelationshipsContainerWriteable();
                    }
                } else if(attributeName.equals("_projection-type")) {
                    // Only the attribute schema changes here, and isProjection makes the node be
                    // wrapped as a projection once the object ends.
                    ResourceSchemaProvider provider = getSchemaForType(contentString);
                    attrSchema = provider.getAttributeSchema();
                    toRead = getToRead(attrSchema.getEntityClass());
                    isEntity = checkIsEntity(toRead);

                    if(workEntity == null) {
                        // If the schema's entity class is ResourceProjection itself,
                        // createWorkEntity falls back to a plain Resource.
                        workEntity = createWorkEntity(toRead, isEntity);
                    } else if(toRead.isInstance(workEntity) == false) {
                        // entity and toRead entity are of different actual classes, so we
                        // will create the different entity class

                        workEntity.getAttributeContainerWriteable().setSchema(attrSchema);
                        workEntity = copyWorkEntity(toRead, isEntity, workEntity);
                    }
                    attrContainer = workEntity.getAttributeContainerWriteable();
                    isProjection = true;
                }
            } else {
                // Plain values trigger the same lazy creation as arrays, with whatever class is
                // known at this point.
                if(workEntity == null) {
                    workEntity = createWorkEntity(toRead, isEntity);
                    attrContainer = workEntity.getAttributeContainerWriteable();
                    attrSchema = attrContainer.getAttributeSchema();
                    isEntity = checkIsEntity(toRead);

                    if(isEntity) {
                        ResourceWriteable entityToRead = ResourceWriteable.class.cast(workEntity);
                        relationSchema = entityToRead.getRelationships().getRelationshipSchema();
                        relationContainer = entityToRead.getRelationshipsContainerWriteable();
                    }
                }

                // A null type means either that no schema is known or that the name is not in it;
                // both go to the raw-text branch below.
                AttributeType<?> attrType = getAttrType(attributeName, attrSchema);
                if(attrType != null) {
                    Object contentValue;
                    Class<?> contentClass;
                    // For a REFERENCE type the value is wrapped in a SimpleReference: a JSON null
                    // token is consumed and gives a reference to null, while text goes through the
                    // component converter. For example, with an Integer component, "5" is stored
                    // as SimpleReference holding valueOf("5").
                    if(attrType.getActualType() == AttributeType.Type.REFERENCE) {
                        contentClass = attrType.getComponentClass();
                        Object contentObject;
                        // 6: null value
                        if(getTokenType() == 6) {
                            consumeNull();
                            contentObject = null;
                        } else {
                            String contentString = getAttributeContent(contentClass);
                            contentObject = attrType.getComponentValueConverter().valueOf(contentString);
                            if(Data.class.isAssignableFrom(contentClass)) {
                                if(dataReadHandler != null) {
                                    dataReadHandler.registerDataReference(attrContainer, attributeName, contentString);
                                    // continue skips to the next attribute, so a referenced Data
                                    // value is never set on the container.
                                    continue;
                                } else {
                                    Lazy.LOG.dataMarshallingIsLossy(DataReadHandler.class);
                                    continue;
                                }
                            }
                        }
                        contentValue = new SimpleReference<>(contentObject);
                    } else {
                        contentClass = attrType.getActualClass();
                        // Non-reference Data is kept as raw text, which the registration block
                        // below then hands to the handler.
                        if(Data.class.isAssignableFrom(contentClass)) {
                            //TODO: parse actual Data here.
                            contentValue = getAttributeContent(String.class);
                        } else {
                            // The text is converted to the attribute's class by its converter.
                            String contentString = getAttributeContent(contentClass);
                            // A null text or a type without a converter stores the text unchanged;
                            // with no converter, "42" is stored as the String "42".
                            contentValue = contentString == null || attrType.getValueConverter() == null
                                    ? contentString : attrType.getValueConverter().valueOf(contentString);
                        }
                    }

                    if(Data.class.isAssignableFrom(contentClass)) {
                        if(dataReadHandler != null) {
                            // The handler gets the container, the JSON name and the raw text, and
                            // continue leaves the attribute unset.
                            dataReadHandler.registerDataReference(attrContainer, attributeName, (String)contentValue);
                            continue;
                        } else {
                            Lazy.LOG.dataMarshallingIsLossy(DataReadHandler.class);
                            continue;
                        }
                    }

                    // The value is stored under the type's own name, which may differ from the
                    // JSON key used to look the type up.
                    String attrKey = attrType.getName();
                    attrContainer.setAttribute(attrKey, contentValue);
                } else {
                    // An attribute absent from the schema is still kept, as raw text under its
                    // JSON name.
                    String contentString = getAttributeContent();
                    attrContainer.setAttribute(attributeName, contentString);
                }
            }
        }
        consumeEnd();
        // The projection covers exactly the attribute keys set while parsing, so attributes absent
        // from the JSON are outside it.
        if(isProjection) {
            Set<String> attributes = workEntity.getAttributeContainer().getAttributes().keySet();
            workEntity = entityCreator.createResourceProjection(workEntity, attributes);
        }
        return workEntity;
    }

    /**
     * A null class counts as not an entity, so a reader with no class creates nodes through the
     * entity path only via createWorkEntity's fallback.
     */
    private boolean checkIsEntity(Class<?> toRead) {
        return toRead == null ? false : Resource.class.isAssignableFrom(toRead);
    }

    /**
     * A null class or ResourceProjection itself yields a plain Resource; otherwise the entity flag
     * chooses createEntity or createNode.
     */
    private ResourceNodeWriteable createWorkEntity(Class<?> toRead, boolean entity) {
        if(toRead == null || ResourceProjection.class == toRead) {
            //without an appropriate class, we respond with a plain resource
            return entityCreator.createEntity(Resource.class);
        } else {
            if(entity) {
                return entityCreator.createEntity((Class<? extends Resource>)toRead);
            } else {
                return (ResourceNodeWriteable) entityCreator.createNode(toRead);
            }
        }
    }

    /**
     * Rebuilds an existing work entity as another class, using createEntityFromEntity when entity
     * is true and createNodeFromNode otherwise; with no class it fails with
     * IllegalArgumentException.
     */
    private ResourceNodeWriteable copyWorkEntity(Class<?> toRead, boolean entity, ResourceNodeWriteable toCopy) {
        if(toRead == null) {
            throw new IllegalArgumentException("Unable to determine node type, specify magnet-type or magnet-uri");
        } else {
            if(entity) {
                Resource entityToCopy = Resource.class.cast(toCopy);
                return entityCreator.createEntityFromEntity((Class<? extends Resource>)toRead, entityToCopy);
            } else {
                return entityCreator.createNodeFromNode((Class<? extends  ResourceNode>)toRead, toCopy);
            }
        }
    }

    /**
     * Returns null when there is no schema, and callers treat that the same as an unknown
     * attribute name.
     */
    private AttributeType<?> getAttrType(String attributeName, AttributeSchema attrSchema) {
        AttributeType<?> attrType = null;
        if(attrSchema != null) {
            attrType = attrSchema.getTypeForAttributeName(attributeName);
        }

        return attrType;
    }

    /**
     * A schema-typed attribute is parsed eagerly with the node class's schema, taking the class
     * from the component class for REFERENCE types and wrapping the result in a SimpleReference.
     * Otherwise the name must be a relation: with no relation schema this throws, and a
     * multi-valued relation given as a single object also throws.
     */
    private void parseObject(String attributeName, AttributeSchema attrSchema, AttributeContainerWriteable attrContainer,
                             RelationshipSchema relationSchema, RelationshipsWriteable relations) throws MarshallingException {
        AttributeType<?> attrType = getAttrType(attributeName, attrSchema);
        if(attrType != null) {
            String attrKey = attrType.getName();
            Class<? extends ResourceNode> actualNodeClass;
            boolean isReference = false;
            if(attrType.getActualType() == AttributeType.Type.REFERENCE) {
                isReference = true;
                actualNodeClass = (Class<? extends ResourceNode>) attrType.getComponentClass();
            } else {
                actualNodeClass = (Class<? extends ResourceNode>) attrType.getActualClass();
            }

            AttributeSchema nodeSchema = entityCreator.getAttributeSchema(actualNodeClass);
            ResourceNodeWriteable toSet = parseNode(actualNodeClass, nodeSchema);
            if(isReference) {
                attrContainer.setAttribute(attrKey, new SimpleReference<>(toSet));
            } else {
                attrContainer.setAttribute(attrKey, toSet);
            }
        } else {
            if(relationSchema == null) {
                throw new MarshallingException("Unrecognized type for " + attributeName);
            }
            RelationshipDefinition rd = relationSchema.getRelationshipDefinition(attributeName);
            if(rd != null) {
                if(rd.isMultiValued()) {
                    throw new MarshallingException("Unrecognized array type for " + attributeName);
                }
                // The related entity is parsed with the target class but no schema, then set as
                // the single related value.
                Resource toAdd = Resource.class.cast(parseEntity(rd.getToEntityClass()));
                relations.setRelated(attributeName, toAdd);
            }
        }
    }
}
