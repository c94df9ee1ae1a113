/*
 * Attribute type for a list with no elements to inspect. It is declared as a List of String and
 * marked UnknownType. It supplies no value converter, so getValueConverter returns null.
 */
package com.priraro.langpack.builder.rest.parser;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.attributes.common.AbstractCoreAttributeType;

import java.util.List;

public class EmptyListAttributeType extends AbstractCoreAttributeType implements com.priraro.langpack.builder.rest.parser.UnknownType {

    @SuppressWarnings({"rawtypes", "unchecked"})
    public EmptyListAttributeType() {
        super((Class)List.class, (Class)String.class);
    }

    @Override
    public AttributeValueConverter<String> getValueConverter() {
        return null;
    }
}
