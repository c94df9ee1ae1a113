package com.priraro.android.mms.exception;

/**
 * Checked exception. The two-argument form leaves the code at -1 through MobileException.
 */
public class SchemaException extends MobileException {
    public SchemaException(String errorMsg, Exception originalException, int code) {
        super(errorMsg, originalException, code);
    }

    public SchemaException(final String errorMsg, final Exception originalException) {
        super(errorMsg, originalException);
    }
}
