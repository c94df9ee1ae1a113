package com.priraro.transaction.exception;

/**
 * Indicates a rollback as a result of an explicit or implicit request to rollback.
 */

public class TransactionRolledBackException extends IllegalStateException {

    /**
     * Unchecked IllegalStateException; the message is handed to the superclass as given.
     */
    public TransactionRolledBackException(String message) {
        super(message);
    }
}
