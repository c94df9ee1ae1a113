/*
 * A singleton JSON marshaller for a ControllerSchemaSet, registered under json and
 * application/json. It writes a document holding a controllers array with one object per schema,
 * reads that layout back, and hands each schema's fields to ControllerSchemaJsonHelper.
 */
package com.priraro.rest.core.marshalling;

import com.priraro.common.PlatformRuntimeException;
import com.priraro.common.api.SupportedTargets;
import com.priraro.controller.schema.spi.ControllerSchema;
import com.priraro.inject.NamedAlias;
import com.priraro.model.marshall.json.AbstractJsonMarshaller;
import com.priraro.model.spi.marshallers.JsonEventReader;
import com.priraro.model.spi.marshallers.JsonEventWriter;
import com.priraro.model.spi.marshallers.MarshallingException;
import com.priraro.rest.core.ControllerSchemaSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.inject.Singleton;

@Singleton
@SupportedTargets(ControllerSchemaSet.class)
@NamedAlias({"json", "application/json"})
public class ControllerSchemaSetJsonMarshaller extends AbstractJsonMarshaller<ControllerSchemaSet> {

    // Each schema is wrapped in its own startObject and endObject because writeOneSchema writes
    // only fields. Array order follows the HashSet's iteration order, which carries no meaning.
    @Override
    public void write(ControllerSchemaSet controllerSchemas, OutputStream stream, String context) {        
        JsonEventWriter w = getJsonEventWriter(stream);
        try {
            w.startDocument();
            w.startArray("controllers");
            for (ControllerSchema controllerSchema : controllerSchemas) {
                w.startObject();
                ControllerSchemaJsonHelper.writeOneSchema(controllerSchema, w);
                w.endObject();
            }
            w.endArray();
            w.finishDocument();
        } catch (MarshallingException e) {
            throw new PlatformRuntimeException(e);
        }
    }

    @Override
    public ControllerSchemaSet read(Class<?> type, InputStream stream, String mediaType) throws IOException {
        JsonEventReader parser = getJsonEventReader(stream);
        final ControllerSchemaSet result = new ControllerSchemaSet();
        try {
            parser.consumeStart();
            // The document's first attribute must be named controllers; any other name fails with
            // an unchecked PlatformRuntimeException, not an IOException.
            String collectionName = parser.getAttributeName();
            if (!collectionName.equals("controllers")) {
                throw new PlatformRuntimeException("Missing expected tag: controllers");
            }
            parser.consumeStartArray();
            // token type 4 marks the end of the array
            while (parser.getTokenType() != 4) {
                // parseOneSchema consumes each element's own start and end tokens, and schemas
                // that are equal by equals merge into a single set entry.
                result.add(ControllerSchemaJsonHelper.parseOneSchema(parser));
            }
            parser.consumeEndArray();
            parser.consumeEnd();
        } catch (MarshallingException me) {
            throw new IOException(me);
        }
        return result;
    }
}
