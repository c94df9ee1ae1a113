/*
 * Converts a controller's named parameters to and from one flat JSON object, and picks the JSON
 * form of each parameter from the runtime type of its value. On write, resources become nested
 * objects written by the writer. Resource nodes become nested objects that carry a type field plus
 * their attributes. Non-empty collections are wrapped in an object whose key encodes the element
 * type, and anything else becomes a plain field. Reading reverses this, gathering every parameter
 * through a builder. In both directions an optional context map can supply a data handler to the
 * event writer or reader.
 */
package com.priraro.controller.marshalling.json;

import com.priraro.attributes.api.AttributeContainer;
import com.priraro.attributes.api.AttributeSchema;
import com.priraro.attributes.api.AttributeType;
import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.SupportedTargets;
import com.priraro.controller.marshalling.ControllerParameter;
import com.priraro.controller.marshalling.ControllerParametersEntity;
import com.priraro.controller.marshalling.ControllerParametersEntityBuilder;
import com.priraro.inject.NamedAlias;
import com.priraro.model.api.Resource;
import com.priraro.model.api.ResourceNode;
import com.priraro.model.api.common.AttributeTypeBuilderFactory;
import com.priraro.model.api.projection.ResourceProjection;
import com.priraro.model.marshall.json.AbstractJsonMarshaller;
import com.priraro.model.spi.marshallers.ExtendedMarshaller;
import com.priraro.model.spi.marshallers.JsonEventReader;
import com.priraro.model.spi.marshallers.JsonEventWriter;
import com.priraro.model.spi.marshallers.MarshallingException;
import com.priraro.model.spi.marshallers.common.DataReadHandler;
import com.priraro.model.spi.marshallers.common.DataWriteHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Singleton;

/**
 * Marshalls a <code>ControllerParametersEntity</code> to JSON.
 */
@Singleton
@SupportedTargets({ControllerParametersEntity.class})
@NamedAlias({"json","application/json","related","multipart/related"})
public class ControllerParametersEntityJsonMarshaller extends AbstractJsonMarshaller<ControllerParametersEntity>
        implements ExtendedMarshaller<ControllerParametersEntity> {

    /**
     * Represents label of the field that keeps 'list wrapper', i.e. the
     * name of the attribute class that configures the list.
     */
    public static final String LIST_WRAPPER = "_list_wrapper_";

    // Holds the same four aliases listed in the class's NamedAlias annotation, and
    // getSupportedMediaTypes returns this one shared instance.
    protected static final Set<String> MEDIA_TYPES = new HashSet<>(
        Arrays.asList("json",
            "application/json", "related", "multipart/related"));

    @Override
    public Set<String> getSupportedMediaTypes() {
        return MEDIA_TYPES;
    }

    @Override
    public void write(ControllerParametersEntity controllerParams, OutputStream stream, String context) throws IOException {
        // Delegates with a null context map, so the writer gets no data write handler.
        write(controllerParams, stream, context, null);
    }

    @Override
    public void write(ControllerParametersEntity controllerParams, OutputStream stream, String mediaType,
                      Map<String, Object> context) throws IOException {
        JsonEventWriter w = getJsonEventWriter(stream);
        // The handler is looked up with the DataWriteHandler class name as the key; a null map or
        // a missing key leaves the writer with a null handler.
        DataWriteHandler writeHandler = context != null ?
            (DataWriteHandler)context.get(DataWriteHandler.class.getName()) : null;
        w.setDataHandler(writeHandler);
        try {
            w.startDocument();
            for (ControllerParameter parameter : controllerParams.getParameters()) {
                Object val = parameter.getValue();
                // The branches are tested in order, so a value that is a Resource is written as an
                // entity even if it would also match a later branch.
                if (Resource.class.isInstance(val)) {
                    Resource toWrite = Resource.class.cast(val);
                    w.startNamedObject(parameter.getName());
                    w.writeEntity(toWrite);
                    w.endObject();
                } else if (ResourceNode.class.isInstance(val)) {
                    w.startNamedObject(parameter.getName());
                    ResourceNode toWrite = ResourceNode.class.cast(val);
                    AttributeContainer container = toWrite.getAttributeContainer();
                    AttributeSchema schema = container.getAttributeSchema();
                    // The runtime class decides the key of the type field: ResourceProjection
                    // implementations get "_projection-type" and every other node gets the other
                    // key, both with the schema type as the value.
                    boolean isProjection =
                            ResourceProjection.class.isAssignableFrom(toWrite.getClass());
                    if (isProjection) {
                        w.writeField("_projection-type", schema.getType());
                    } else {
                        w.writeField("magnet-type", schema.getType());
                    }
                    w.writeAttributes(container, schema);
                    w.endObject();
                } else if (Collection.class.isInstance(val)) {
                    Collection<?> coll = Collection.class.cast(val);
                    // An empty collection writes nothing at all, because there is no element to
                    // take a type from, so the parameter is absent when the JSON is read back.
                    if (!coll.isEmpty()) {
                        // The element type comes from the first element only; if its attribute
                        // type's marshalled name is N, the wrapper key is "_list_wrapper_N", which
                        // read strips back to N.
                        Class<?> attrClass = coll.iterator().next().getClass();
                        AttributeType<?> attributeType = AttributeTypeBuilderFactory.getAttributeTypeBuilder(attrClass,
                            null).build();
                        w.startNamedObject(LIST_WRAPPER + attributeType.getActualType().getMarshalledName());
                        w.writeArray(parameter.getName(), coll);
                        w.endObject();
                    }
                } else {
                    // Class values are written as their names
                    if (Class.class == parameter.getType().getActualClass()) {
                        val = Class.class.cast(val).getName();
                    }

                    // Every other value, including a Class already turned into its name above, is
                    // written as a single field named after the parameter.
                    w.writeField(parameter.getName(), val);
                }
            }
            w.finishDocument();
        } catch (MarshallingException e) {
            throw new PlatformRuntimeException(e);
        }
    }

    @Override
    public ControllerParametersEntity read(Class<?> typeToRead, InputStream stream, String mediaType,
                                           Map<String, Object> context) throws IOException {
        // mediaType is not consulted; the layout read here is the one the write methods produce.
        JsonEventReader parser = getJsonEventReader(stream);
        DataReadHandler dataReadHandler = context != null ?
            (DataReadHandler)context.get(DataReadHandler.class.getName()) : null;
        parser.setDataHandler(dataReadHandler);
        ControllerParametersEntityBuilder result = ControllerParametersEntityBuilder.getBuilder();
        try {
            parser.consumeStart();
            // token 2: end of object
            while ( parser.getTokenType() != 2 ) {
                Object parameterValue;
                // Each pass reads one field name and then consumes that field's whole value in one
                // of the branches below; this is what moves the parser toward the end-of-object
                // token that stops the loop.
                String parameterName = parser.getAttributeName();
                // token 1: start of object
                if(parser.getTokenType() == 1) {
                    // can be either a nested object, or a list wrapped.
                    // if _list_wrapper_XXX - this is a wrapper for list, XXX is attribute type for list content
                    if(parameterName.startsWith(LIST_WRAPPER)) {
                        // For the key "_list_wrapper_N" the 14-character prefix is removed,
                        // leaving N, which is used to look up the element attribute type by its
                        // marshalled name.
                        String marshalledType = parameterName.substring(LIST_WRAPPER.length());
                        AttributeType<?> attributeType = AttributeTypeBuilderFactory.getBuilderForType(
                            AttributeType.Type.getTypeForName(marshalledType)).build();
                        // Exactly one field is expected inside the wrapper, the array itself; its
                        // name replaces the wrapper key as the parameter name, and any other token
                        // shape aborts with a PlatformRuntimeException rather than an IOException.
                        parser.consumeStart();
                        if(parser.getTokenType() != 5)
                            throw new PlatformRuntimeException("array property");
                        parameterName = parser.getAttributeName();
                        if(parser.getTokenType() != 3)
                            throw new PlatformRuntimeException("array property must be array");
                        parser.consumeStartArray();
                        AttributeTypeBuilderFactory.getAttributeTypeBuilder(
                            List.class, attributeType.getActualClass()).build();
                        // The elements are parsed with the element attribute type, then the array
                        // and the wrapper object are closed in that order before the next
                        // parameter is read.
                        parameterValue = parser.parseAttributeList(attributeType);
                        parser.consumeEndArray();
                        parser.consumeEnd();
                    } else {
                        // Any other nested object is parsed as a node, which matches the resource
                        // and resource-node branches of write.
                        parameterValue = parser.parseNode();
                    }

                } else {
                    // Scalar fields come back as raw attribute content; no conversion back to a
                    // Class happens here for values that write turned into names.
                    parameterValue = parser.getAttributeContent();
                }
                result.addParameter(parameterName, parameterValue);
            }
            parser.consumeEnd();
        } catch (MarshallingException me) {
            throw new IOException(me);
        }
        return result.build();
    }

    @Override
    public ControllerParametersEntity read(Class<?> type, InputStream stream, String mediaType) throws IOException {
        // Delegates with a null context, so the parser gets no data read handler.
        return read(type, stream, mediaType, null);
    }
}
