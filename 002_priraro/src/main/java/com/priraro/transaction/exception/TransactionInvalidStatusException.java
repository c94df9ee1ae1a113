package com.priraro.transaction.exception;

/**
 * Indicates that a transaction operation failed because the transaction was in an invalid status.
 */
public class TransactionInvalidStatusException extends IllegalStateException {

    /**
     * Unchecked IllegalStateException; the message is handed to the superclass as given.
     */
    public TransactionInvalidStatusException(String message) {
        super(message);
    }
}
