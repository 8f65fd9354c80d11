/*
 * Unchecked, message-only exception for an operation not allowed on an entity.
 */
package io.ixmevo.swark.common.exception;

public class InvalidEntityOperationException extends RuntimeException {

    public InvalidEntityOperationException(String message) {
        super(message);
    }
}
