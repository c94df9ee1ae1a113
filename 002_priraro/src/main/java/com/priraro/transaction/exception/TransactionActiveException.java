package com.priraro.transaction.exception;

/**
 * Indicates transaction requirements was not satisfied. Raised when the transaction was active when attribute is
 * {@link com.priraro.transaction.annotation.Transactional.Attribute#NEVER}.
 */
public class TransactionActiveException extends IllegalStateException {

    /**
     * Unchecked, being an IllegalStateException; the message goes to the superclass unchanged.
     */
    public TransactionActiveException(String message) {
        super(message);
    }
}
