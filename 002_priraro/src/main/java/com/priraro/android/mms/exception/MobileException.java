package com.priraro.android.mms.exception;

/**
 * Checked exception that keeps message, wrapped exception and code in public final fields. None of
 * them is passed to the Exception constructor, so read these fields rather than getMessage() or
 * getCause().
 */
public class MobileException extends Exception {
    public final Exception mOriginalException;
    public final String mMessage;
    public final int mCode;

    public MobileException(final String errorMsg, final Exception originalException, final int errorCode) {
        this.mOriginalException = originalException;
        this.mMessage = errorMsg;
        this.mCode = errorCode;
    }

    /**
     * Code -1 means no specific error code was given.
     */
    public MobileException(String errorMsg, Exception originalException) {
        this(errorMsg, originalException, -1);
    }
}
