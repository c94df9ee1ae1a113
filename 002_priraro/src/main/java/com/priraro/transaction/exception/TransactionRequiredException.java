package com.priraro.transaction.exception;

/**
 * Indicates that a transaction is required but none is active in the calling thread context.
 */
public class TransactionRequiredException extends IllegalStateException {

    /**
     * Unchecked IllegalStateException; the message is passed to the superclass unchanged.
     */
    public TransactionRequiredException(String message) {
        super(message);
    }
}
