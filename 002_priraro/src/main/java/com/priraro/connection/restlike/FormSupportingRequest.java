package com.priraro.connection.restlike;

import java.io.InputStream;

/**
 * A request that carries a body: a form, a string, a marshalled entity or a raw stream.
 */
public interface FormSupportingRequest extends Request {

    FormEntity createFormEntity();

    StringEntity createStringEntity();

    /**
     * Sets an entity that is marshalled when the request is sent.
     */
    <T> void setEntity(T entity);

    void setEntity(InputStream is, long size);

    /**
     * Sets a form or string entity made by this request.
     */
    void setEntity(SpecialEntity entity);
}
