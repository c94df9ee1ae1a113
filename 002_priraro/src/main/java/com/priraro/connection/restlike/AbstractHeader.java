package com.priraro.connection.restlike;

/**
 * An HTTP header: a name and a value. Made through anonymous subclasses.
 */
public abstract class AbstractHeader {

    private final String name;
    private final String value;

    public AbstractHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name + ": " + value;
    }
}
