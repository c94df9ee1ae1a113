/*
 * Lets JAX-RS read request bodies into objects through the platform marshallers. isReadable
 * accepts a class and media type only when the marshaller manager returns a marshaller for that
 * pair. readFrom looks the same marshaller up again and hands it, together with the shared Base64
 * service, to a new EntityMessageBodyReader that does the actual reading.
 */
package com.priraro.rest.jaxrs;

import com.priraro.base64.Base64;
import com.priraro.core.NanoServices;
import com.priraro.model.spi.marshallers.Marshaller;
import com.priraro.model.spi.marshallers.MarshallerManager;
import com.priraro.rest.core.marshalling.EntityMessageBodyReader;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

/**
 * JAX-RS MessageBodyReader that uses the Magnet marshallers.
 */
@Provider
@Consumes
public class JaxrsEntityMessageBodyReader implements
        MessageBodyReader<Object> {

    /**
     * Both services are looked up in the global NanoServices registry when this provider is
     * instantiated, so they must be registered before the JAX-RS runtime creates it.
     */
    private MarshallerManager   marshallerManager   = NanoServices.getGlobalInstance().lookupFirst(MarshallerManager.class);
    private Base64              base64              = NanoServices.getGlobalInstance().lookupFirst(Base64.class);


    @Override
    public boolean isReadable(Class<?> type, Type genericType,
            Annotation[] annotations, MediaType mediaType) {
        Marshaller<?> marshaller = marshallerManager.getMarshaller(type, mediaType.toString());
        return (marshaller != null);
    }

    @Override
    public Object readFrom(Class<Object> type, Type genericType,
            Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, String> httpHeaders, InputStream entityStream)
            throws IOException, WebApplicationException {
        Marshaller<?> marshaller = marshallerManager.getMarshaller(type, mediaType.toString());
        EntityMessageBodyReader emb = new EntityMessageBodyReader(marshaller, base64);
        // A fresh reader is built on each call, and the media type goes down in the same string
        // form that was used for the lookup.
        return emb.readFrom(type, mediaType.toString(), entityStream);
    }
}
