package com.priraro.android.mms.exception;

/**
 * Package-private unchecked exception that always carries an explicit error code.
 */
class CallException extends MobileRuntimeException {
    public CallException(String errorMsg, Exception originalException, int code) {
        super(errorMsg, originalException, code);
    }
}
