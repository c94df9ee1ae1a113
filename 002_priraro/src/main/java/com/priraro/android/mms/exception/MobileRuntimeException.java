package com.priraro.android.mms.exception;

/**
 * Unchecked counterpart of MobileException with the same public fields. These are also not passed
 * to the RuntimeException constructor.
 */
public class MobileRuntimeException extends RuntimeException {
    public final Exception mOriginalException;
    public final String mMessage;
    public final int mCode;

    public MobileRuntimeException(final String errorMsg, final Exception originalException, final int errorCode) {
        this.mOriginalException = originalException;
        this.mMessage = errorMsg;
        this.mCode = errorCode;
    }

    /**
     * Empty message and code -1 when only the wrapped exception is known.
     */
    public MobileRuntimeException(final Exception originalException) {
        this("", originalException, -1);
    }

    /**
     * No wrapped exception, and the code is -1.
     */
    public MobileRuntimeException(final String errorMsg) {
        this(errorMsg, null, -1);
    }

    public MobileRuntimeException(String errorMsg, Exception originalException) {
        this(errorMsg, originalException, -1);
    }
}
