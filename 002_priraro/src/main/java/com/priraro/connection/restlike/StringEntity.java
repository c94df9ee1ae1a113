package com.priraro.connection.restlike;

/**
 * A plain text body.
 */
public interface StringEntity extends SpecialEntity {

    void setBody(String body);
}
