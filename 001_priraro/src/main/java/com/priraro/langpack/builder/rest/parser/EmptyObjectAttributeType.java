/*
 * Attribute type for an empty object, marked UnknownType and typed as String. Values are converted
 * by one shared BasicStringConverter.
 */
package com.priraro.langpack.builder.rest.parser;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.attributes.common.AbstractCoreAttributeType;
import com.priraro.converters.impl.BasicStringConverter;

public class EmptyObjectAttributeType extends AbstractCoreAttributeType implements com.priraro.langpack.builder.rest.parser.UnknownType {

    public EmptyObjectAttributeType() {
        super(String.class);
    }

    @Override
    public AttributeValueConverter<String> getValueConverter() {
        return (AttributeValueConverter) STRING_CONVERTER.INSTANCE;
    }

    // Lazy initialization
    static class STRING_CONVERTER {
        private static final BasicStringConverter INSTANCE = new BasicStringConverter();
    }
}
