/*
 * Converts byte arrays to and from Base64 text for attribute values, so binary content can be held
 * as a readable string. A null value passes through as null in both directions.
 */
package com.priraro.model.api.common;

import com.priraro.attributes.api.AttributeValueConverter;
import com.priraro.common.api.SupportedTargets;

import javax.inject.Singleton;

import org.apache.commons.codec.binary.Base64;

/**
 * Registered for both boxed Byte[] and primitive byte[] targets, though the conversion itself
 * works on byte[].
 */
@SupportedTargets( {Byte[].class, byte[].class} )
@Singleton
public class ByteArrayStringConverter extends AttributeValueConverter<byte[]> {
    /*
     * Use Base64 String since byte[] toString would not represent the content.
     */

    @Override
    public String toString(final byte[] val) {
        return null == val ? null : new String(Base64.encodeBase64(val));
    }

    @Override
    public byte[] valueOf(final CharSequence val) {
        return null == val ? null : Base64.decodeBase64(val.toString().getBytes());
    }
}
