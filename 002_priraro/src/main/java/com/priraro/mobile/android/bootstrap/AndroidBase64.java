package com.priraro.mobile.android.bootstrap;

import android.util.Base64InputStream;
import android.util.Base64OutputStream;

import com.priraro.base64.Base64;
import com.priraro.inject.AvailabilityConstraint;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import javax.inject.Singleton;

/**
 * Base64 codec backed by android.util.Base64. Every method and stream uses the same FLAGS, so
 * encoding and decoding share one alphabet.
 */
@Singleton
@AvailabilityConstraint(AndroidRuntimeEnvValidation.class)
public class AndroidBase64 implements Base64 {
    /**
     * Flags to be passed to {@link android.util.Base64}: no line wrapping and the URL-safe
     * alphabet, so the encoded output contains no "+" or "/" characters.
     */
    public static final int FLAGS = android.util.Base64.NO_WRAP | android.util.Base64.URL_SAFE;

    /**
     * The platform default charset converts plain text to and from bytes. Encoded text is ASCII,
     * so only the plain-text side depends on this charset.
     */
    private Charset charset = Charset.defaultCharset();

    /**
     * Decodes the base encoded byte data
     *
     * @param base64 the encoded bytes
     * @return the input unencoded
     * @throws NullPointerException     if base64 is null
     * @throws IllegalArgumentException if base64 is invalid
     */
    @Override
    public byte[] decode(byte[] base64) {
        return android.util.Base64.decode(base64, FLAGS);
    }

    /**
     * Decodes the base encoded text
     *
     * @param base64 the encoded bytes
     * @return the input unencoded
     * @throws NullPointerException     if base64 is null
     * @throws IllegalArgumentException if base64 is invalid
     */
    public byte[] decode(String base64) {
        return decode(base64.getBytes(charset));
    }

    /**
     * Decodes the base encoded text
     *
     * @param base64 the encoded bytes
     * @return the input unencoded
     * @throws NullPointerException     if base64 is null
     * @throws IllegalArgumentException if base64 is invalid
     */
    public String decodeToString(byte[] base64) {
        return new String(decode(base64), charset);
    }

    /**
     * Decodes the base encoded text
     *
     * @param base64 the encoded bytes
     * @return the input unencoded
     * @throws NullPointerException     if base64 is null
     * @throws IllegalArgumentException if base64 is invalid
     */
    @Override
    public String decodeToString(String base64) {
        // String.getBytes() with no argument also uses the platform default charset, the same one
        // the charset field holds.
        return decodeToString(base64.getBytes());
    }

    /**
     * Encodes the plaintext
     *
     * @param binary the plaintext bytes
     * @return the base encoded str
     * @throws NullPointerException if binary is null
     */
    @Override
    public byte[] encode(byte[] binary) {
        // NO_WRAP inserts no line breaks, and the "=" padding is kept. Output is 4 * ceil(n / 3)
        // characters, so 5 bytes encode to 8 characters ending in one "=".
        return android.util.Base64.encode(binary, FLAGS);
    }

    /**
     * Encodes the plaintext
     *
     * @param binary the plaintext bytes
     * @return the base encoded str
     * @throws NullPointerException if binary is null
     */
    @Override
    public byte[] encode(String binary) {
        return encode(binary.getBytes(charset));
    }

    /**
     * Encodes the plaintext
     *
     * @param binary the plaintext bytes
     * @return the base encoded str
     * @throws NullPointerException if binary is null
     */
    public String encodeToString(String binary) {
        return encodeToString(binary.getBytes(charset));
    }

    /**
     * Encodes the plaintext
     *
     * @param binary the plaintext bytes
     * @return the base encoded str
     * @throws NullPointerException if binary is null
     */
    @Override
    public String encodeToString(byte[] binary) {
        return new String(encode(binary), charset);
    }

    /**
     * Expose the character set for the implementation that is used to translate the encoded
     * forms.
     *
     * @return non-null character set implementation.
     */
    @Override
    public Charset getCharset() {
        return charset;
    }

    /**
     * Get a wrapped outputstream that will properly handle the encoding.
     *
     * @param wrapped the wrapped outputstream.
     * @return an OutputStream that will encode data for you from the current low level encoding
     * used.
     */
    @Override
    public OutputStream getOutputStream(OutputStream wrapped) {
        // The final partial group of 1 or 2 bytes is written only when the returned stream is
        // closed.
        return new Base64OutputStream(wrapped, FLAGS);
    }

    /**
     * Get a wrapped InputStream that will properly decode the input of the wrapped stream.
     *
     * @param wrapped that will get some data through this.
     * @return InputStream that will decode data you pass through.
     */
    @Override
    public InputStream getInputStream(InputStream wrapped) {
        return new Base64InputStream(wrapped, FLAGS);
    }
}
