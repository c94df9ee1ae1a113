package com.priraro.rest.jaxrs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.priraro.base64.Base64;
import com.priraro.controller.marshalling.PlatformExceptionInfo;
import com.priraro.controller.marshalling.PlatformExceptionInfoBuilder;
import com.priraro.controller.schema.spi.ControllerSchema;
import com.priraro.controller.schema.spi.ControllerSchemaFactory;
import com.priraro.core.ManagedServices;
import com.priraro.core.NanoServices;
import com.priraro.model.api.ResourceDoesNotExistException;
import com.priraro.model.impl.attributes.ByteArrayData;
import com.priraro.login.api.LoginController;
import com.priraro.model.spi.marshallers.Marshaller;
import com.priraro.model.spi.marshallers.MarshallerManager;
import com.priraro.rest.core.ControllerSchemaSet;
import com.priraro.rest.core.marshalling.EntityMessageBodyWriter;
import com.priraro.rest.core.mime.MimeMessageBuilder;
import com.priraro.rest.core.mime.MimeMessageParser;
import com.priraro.user.api.Contact;
import com.priraro.user.api.ContactImpl;
import com.priraro.user.api.LoggedInUserController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.Variant.VariantListBuilder;
import javax.ws.rs.ext.RuntimeDelegate;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server-side marshalling pieces called as a JAX-RS runtime calls its providers.
 */
public class ServerMarshallingTest {

    private static final Annotation[] NONE = new Annotation[0];

    private static ManagedServices platform;

    @BeforeClass
    public static void start() {
        RuntimeDelegate.setInstance(new MediaTypeOnlyDelegate());
        platform = ManagedServices.start(null, null);
    }

    @AfterClass
    public static void stop() {
        platform.stop(null);
    }

    @Test
    public void entityWithImageTravelsAsMultipart() throws Exception {
        NanoServices services = NanoServices.getGlobalInstance();
        ContactImpl contact = new ContactImpl();
        contact.setName("Alice A.");
        byte[] png = new byte[300];
        for (int i = 0; i < png.length; i++) {
            png[i] = (byte) (i * 7);
        }
        contact.setImage(new ByteArrayData(png, "image/png"));

        MediaType multipart = new MediaType("multipart", "related",
                Collections.singletonMap("boundary", MimeMessageBuilder.BOUNDARY_TOKEN));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        new EntityMessageBodyWriter(services.lookupFirst(MarshallerManager.class)
                .getMarshaller(Contact.class, multipart.toString()), services.lookupFirst(Base64.class))
                .writeTo(contact, Contact.class, multipart.toString(), body);

        JaxrsEntityMessageBodyReader reader = new JaxrsEntityMessageBodyReader();
        assertTrue(reader.isReadable(Contact.class, Contact.class, NONE, multipart));
        Contact back = (Contact) reader.readFrom((Class) Contact.class, Contact.class, NONE, multipart, null,
                new ByteArrayInputStream(body.toByteArray()));

        assertEquals("Alice A.", back.getName());
        assertEquals("image/png", back.getImage().getMimeType());
        assertArrayEquals(png, IOUtils.toByteArray(back.getImage().getInputStream()));
    }

    @Test
    public void unencodedPartsKeepTheirExactBytes() throws Exception {
        Base64 base64 = NanoServices.getGlobalInstance().lookupFirst(Base64.class);
        final byte[] text = "hello".getBytes("UTF-8");
        final byte[] binary = { 0, 13, 10, 7, -1 };
        MimeMessageBuilder builder = new MimeMessageBuilder(base64);
        builder.addPart("text/plain", out -> out.write(text));
        builder.addPart("application/octet-stream", out -> out.write(binary));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        builder.writeTo(body);

        final List<byte[]> parts = new ArrayList<byte[]>();
        new MimeMessageParser(new ByteArrayInputStream(body.toByteArray()),
                (part, in) -> parts.add(IOUtils.toByteArray(in)), base64).parse();

        assertEquals(2, parts.size());
        assertArrayEquals(text, parts.get(0));
        assertArrayEquals(binary, parts.get(1));
    }

    @Test
    public void controllerSchemaSetTravelsAsJson() throws Exception {
        NanoServices services = NanoServices.getGlobalInstance();
        ControllerSchemaFactory factory = services.lookup(ControllerSchemaFactory.class, "client");
        ControllerSchemaSet schemas = new ControllerSchemaSet();
        schemas.add(factory.getControllerSchema(LoginController.class.getName()));
        schemas.add(factory.getControllerSchema(LoggedInUserController.class.getName()));
        MarshallerManager marshallers = services.lookupFirst(MarshallerManager.class);
        Marshaller<ControllerSchemaSet> setJson = marshallers.getMarshaller(ControllerSchemaSet.class, "application/json");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        setJson.write(schemas, body, "application/json");

        ControllerSchemaSet back = setJson.read(ControllerSchemaSet.class,
                new ByteArrayInputStream(body.toByteArray()), "application/json");

        assertEquals(2, back.size());
        Marshaller<ControllerSchema> oneJson = marshallers.getMarshaller(ControllerSchema.class, "application/json");
        for (ControllerSchema schema : schemas) {
            ControllerSchema read = null;
            for (ControllerSchema candidate : back) {
                read = schema.getInterfaceClassName().equals(candidate.getInterfaceClassName()) ? candidate : read;
            }
            assertEquals(json(oneJson, schema), json(oneJson, read));
            assertEquals(schema.getMethods().size(), read.getMethods().size());
        }
    }

    private static String json(Marshaller<ControllerSchema> marshaller, ControllerSchema schema) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        marshaller.write(schema, out, "application/json");
        return out.toString("UTF-8");
    }

    @Test
    public void errorBodyTurnsBackIntoItsException() throws Exception {
        Marshaller<PlatformExceptionInfo> json = NanoServices.getGlobalInstance().lookupFirst(MarshallerManager.class)
                .getMarshaller(PlatformExceptionInfo.class, "application/json");
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        json.write(PlatformExceptionInfoBuilder.getBuilder().all(new ResourceDoesNotExistException("no contact 7"))
                .build(), body, "application/json");

        PlatformExceptionInfo info = json.read(PlatformExceptionInfo.class,
                new ByteArrayInputStream(body.toByteArray()), "application/json");

        assertEquals(PlatformExceptionInfo.StatusCode.NotFound, info.getStatusCode());
        Throwable back = info.reconstitute();
        assertEquals(ResourceDoesNotExistException.class, back.getClass());
        assertEquals("no contact 7", back.getMessage());
    }

    /** The one piece of a JAX-RS runtime these providers touch: media types as text. */
    static class MediaTypeOnlyDelegate extends RuntimeDelegate {
        @Override
        @SuppressWarnings("unchecked")
        public <T> HeaderDelegate<T> createHeaderDelegate(Class<T> type) {
            return (HeaderDelegate<T>) new HeaderDelegate<MediaType>() {
                @Override
                public MediaType fromString(String value) {
                    throw new UnsupportedOperationException();
                }

                @Override
                public String toString(MediaType value) {
                    StringBuilder s = new StringBuilder(value.getType()).append('/').append(value.getSubtype());
                    for (Map.Entry<String, String> p : value.getParameters().entrySet()) {
                        s.append("; ").append(p.getKey()).append('=').append(p.getValue());
                    }
                    return s.toString();
                }
            };
        }

        @Override
        public UriBuilder createUriBuilder() {
            throw new UnsupportedOperationException();
        }

        @Override
        public ResponseBuilder createResponseBuilder() {
            throw new UnsupportedOperationException();
        }

        @Override
        public VariantListBuilder createVariantListBuilder() {
            throw new UnsupportedOperationException();
        }

        @Override
        public <T> T createEndpoint(javax.ws.rs.core.Application application, Class<T> endpointType) {
            throw new UnsupportedOperationException();
        }
    }
}
