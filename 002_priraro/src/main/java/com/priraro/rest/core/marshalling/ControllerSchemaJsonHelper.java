/*
 * Writes a controller schema as a stream of JSON events and reads that layout back through
 * builders. writeOneSchema emits the interface class name, any supported types, and a methods
 * array; each method object holds its own parameters array. parseOneSchema walks the same layout,
 * passing each method object to parseMethod and each parameter object to parseParams. These fill
 * child builders obtained from builder.method() and mb.param(). writeOneSchema writes only fields,
 * so its callers open and close the enclosing object, whereas parseOneSchema consumes the object's
 * start and end tokens itself.
 */
package com.priraro.rest.core.marshalling;

import com.priraro.controller.schema.spi.ControllerMethod;
import com.priraro.controller.schema.spi.ControllerParam;
import com.priraro.controller.schema.spi.ControllerSchema;
import com.priraro.controller.schema.spi.common.ControllerMethodImpl;
import com.priraro.controller.schema.spi.common.ControllerParamImpl;
import com.priraro.controller.schema.spi.common.ControllerSchemaImpl;
import com.priraro.model.spi.marshallers.JsonEventReader;
import com.priraro.model.spi.marshallers.JsonEventWriter;
import com.priraro.model.spi.marshallers.MarshallingException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class ControllerSchemaJsonHelper {

    /**
     * Writes into an object the caller has already started. An empty supported-type set, empty or
     * null produces and consumes sets, and a null description are left out instead of being
     * written as empty values, so the reader never adds entries for them.
     */
    public static void writeOneSchema(ControllerSchema controllerSchema, JsonEventWriter w) throws MarshallingException {
        w.writeField("interfaceClassName", controllerSchema.getInterfaceClassName());
        if (!controllerSchema.getSupportedTypes().isEmpty()) {
            w.writeArray("supportedTypes", controllerSchema.getSupportedTypes());
        }
        w.startArray("methods");
        for (ControllerMethod method : controllerSchema.getMethods()) {
            w.startObject();
            w.writeField("name", method.getName());
            w.writeField("originalName", method.getOriginalName());
            if (method.getDescription() != null) {
                w.writeField("description", method.getDescription());
            }
            w.writeField("path", method.getPath());
            w.writeField("method", method.getMethod());
            w.startArray("parameters");
            for (ControllerParam param : method.getParameters()) {
                w.startObject();
                // A null parameter name becomes an empty string, so every parameter object carries
                // a name field.
                String name = param.getName() != null ? param.getName() : "";
                w.writeField("name", name);
                // Supported types are written as names, not Class objects; parseParams loads the
                // classes again from these names.
                if (param.getSupportedTypeNames() != null && !param.getSupportedTypeNames().isEmpty()) {
                    w.writeArray("supportedTypes", param.getSupportedTypeNames());
                }
                w.writeField("style", param.getStyle());
                w.writeField("type", param.getType());
                w.writeField("optional", param.isOptional());
                w.endObject();
            }
            w.endArray();

            Set<String> produces = method.getProduces();
            if (produces != null && !produces.isEmpty()) {
                w.writeArray("produces", produces);
            }
            Set<String> consumes = method.getConsumes();
            if (consumes != null && !consumes.isEmpty()) {
                w.writeArray("consumes", consumes);
            }
            
            // returnType comes after produces and consumes here, but the reader matches fields by
            // name, so their order in the stream does not matter.
            w.writeField("returnType", method.getReturnType());
            w.endObject();
        }
        w.endArray();
    }

    // Token type 2 marks the end of an object, 4 the end of an array.
    public static ControllerSchema parseOneSchema(JsonEventReader parser) throws IOException {
        // Fields are matched by name in any order. Each array is read one value at a time until
        // its end-of-array token, and a MarshallingException is rethrown as IOException for the
        // marshallers' read methods.
        final ControllerSchemaImpl.Builder builder = ControllerSchemaImpl.getBuilder();
        try {
            parser.consumeStart();
            while (parser.getTokenType() != 2) {
                final String fieldName = parser.getAttributeName();
                if (fieldName == null) {
                    continue;
                }
                if (fieldName.equals("interfaceClassName")) {
                    builder.interfaceClassName(parser.getAttributeContent());
                } else if (fieldName.equals("supportedTypes")) {
                    parser.consumeStartArray();
                    while (parser.getTokenType() != 4) {
                        builder.supportedType(parser.getAttributeContent());
                    }
                    parser.consumeEndArray();
                } else if (fieldName.equals("methods")) {
                    parser.consumeStartArray();
                    while (parser.getTokenType() != 4) {
                        // Each element of methods gets a new method builder from the schema
                        // builder before its object is parsed.
                        final ControllerMethodImpl.Builder mb = builder.method();
                        parseMethod(parser, mb);
                    }
                    parser.consumeEndArray();
                }
            }
            parser.consumeEnd();
        } catch (MarshallingException me) {
            throw new IOException(me);
        }
        // The schema is built only after its closing token has been consumed, so the reader ends
        // up positioned after this object.
        return builder.build();
    }

    /**
     * Consumes one method object into the given builder. The method field must be the exact name
     * of a ControllerMethod.METHOD constant, because valueOf throws IllegalArgumentException on
     * any other text.
     */
    private static void parseMethod(JsonEventReader parser, final ControllerMethodImpl.Builder mb) throws MarshallingException {
        parser.consumeStart();
        while (parser.getTokenType() != 2) {
            String fieldName = parser.getAttributeName();
            if (fieldName.equals("name")) {
                mb.name(parser.getAttributeContent());
            } else if (fieldName.equals("originalName")) {
                mb.originalName(parser.getAttributeContent());
            } else if (fieldName.equals("description")) {
                mb.description(parser.getAttributeContent());
            } else if (fieldName.equals("path")) {
                mb.path(parser.getAttributeContent());
            } else if (fieldName.equals("method")) {
                mb.method(ControllerMethod.METHOD.valueOf(parser.getAttributeContent()));
            } else if (fieldName.equals("returnType")) {
                mb.returnType(parser.getAttributeContent());
            } else if (fieldName.equals("produces")) {
                parser.consumeStartArray();
                while (parser.getTokenType() != 4) {
                    String supportMediaType = parser.getAttributeContent();
                    mb.produces(supportMediaType);
                }
                parser.consumeEndArray();
            } else if (fieldName.equals("consumes")) {
                parser.consumeStartArray();
                while (parser.getTokenType() != 4) {
                    String supportMediaType = parser.getAttributeContent();
                    mb.consumes(supportMediaType);
                }
                parser.consumeEndArray();
            } else if (fieldName.equals("parameters")) {
                parser.consumeStartArray();
                while (parser.getTokenType() != 4) {
                    final ControllerParamImpl.Builder pb = mb.param();
                    parseParams(parser, pb);
                }
                parser.consumeEndArray();
            }
        }
        mb.build();
        parser.consumeEnd();
    }

    /**
     * Consumes one parameter object. The style field must exactly match a ControllerParam.STYLE
     * constant name, and optional is read through the Boolean-typed content call.
     */
    private static void parseParams(JsonEventReader parser, final ControllerParamImpl.Builder pb) throws MarshallingException {
        parser.consumeStart();
        while (parser.getTokenType() != 2) {
            String fieldName = parser.getAttributeName();
            if (fieldName.equals("name")) {
                pb.name(parser.getAttributeContent());
            } else if (fieldName.equals("supportedTypes")) {
                parser.consumeStartArray();
                // Both forms are kept. Every name is passed to supportedTypeName, while the loaded
                // classes go to supportedTypes only if the set is non-empty; for example,
                // ["java.lang.String"] adds that name and sets {String.class}.
                final Set<Class<?>> supportedTypeClasses = new HashSet<Class<?>>();
                while (parser.getTokenType() != 4) {
                    final String supportedTypeName = parser.getAttributeContent();
                    supportedTypeClasses.add(mapTypeName(supportedTypeName));
                    pb.supportedTypeName(supportedTypeName);
                }
                if (!supportedTypeClasses.isEmpty()) {
                    pb.supportedTypes(supportedTypeClasses);
                }
                parser.consumeEndArray();
            } else if (fieldName.equals("style")) {
                pb.style(ControllerParam.STYLE.valueOf(parser.getAttributeContent()));
            } else if (fieldName.equals("type")) {
                pb.type(parser.getAttributeContent());
            } else if (fieldName.equals("optional")) {
                pb.optional(Boolean.valueOf(parser.getAttributeContent(Boolean.class)));
            }
        }
        pb.build();
        parser.consumeEnd();
    }

    /**
     * Resolves a name with Class.forName, which uses the calling class's loader and initializes
     * the class, and returns null instead of throwing when the class is not found.
     */
    private static Class<?> mapTypeName(String supportedTypeName) {
        try {
            return Class.forName(supportedTypeName);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

}
