/*
 * Attribute type for a value that was null, marked UnknownType and typed as String. Its values go
 * through a single shared BasicStringConverter, created lazily in a nested holder class.
 */
package com.priraro.langpack.builder.rest.parser;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.attributes.common.AbstractCoreAttributeType;
import com.priraro.converters.impl.BasicStringConverter;

public class NullValueAttributeType extends AbstractCoreAttributeType implements com.priraro.langpack.builder.rest.parser.UnknownType {

    public NullValueAttributeType() {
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
