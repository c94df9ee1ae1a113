package com.priraro.connection.restlike;

/**
 * An application/x-www-form-urlencoded body.
 */
public interface FormEntity extends SpecialEntity {

    void addParam(String name, String value);

    boolean hasFormParams();
}
