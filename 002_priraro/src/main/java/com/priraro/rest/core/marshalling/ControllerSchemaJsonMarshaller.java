/*
 * A singleton JSON marshaller for one ControllerSchema, registered under the json and
 * application/json aliases, that hands the field layout to ControllerSchemaJsonHelper in both
 * directions.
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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.inject.Singleton;

@Singleton
@NamedAlias({"json", "application/json"})
@SupportedTargets(ControllerSchema.class)
public class ControllerSchemaJsonMarshaller extends AbstractJsonMarshaller<ControllerSchema> {

    // Writes the schema's fields straight between startDocument and finishDocument, with no nested
    // object. The context argument is not used, and a MarshallingException becomes an unchecked
    // PlatformRuntimeException.
    @Override
    public void write(ControllerSchema controllerSchema, OutputStream stream, String context) {
        JsonEventWriter w = getJsonEventWriter(stream);
        try {
            w.startDocument();
            ControllerSchemaJsonHelper.writeOneSchema(controllerSchema, w);
            w.finishDocument();
        } catch (MarshallingException e) {
            throw new PlatformRuntimeException(e);
        }
    }

    // parseOneSchema consumes the schema object and turns a MarshallingException into an
    // IOException; the type and mediaType arguments are not used.
    @Override
    public ControllerSchema read(Class<?> type, InputStream stream, String mediaType) throws IOException {
        JsonEventReader parser = getJsonEventReader(stream);
        return ControllerSchemaJsonHelper.parseOneSchema(parser);
    }
}
