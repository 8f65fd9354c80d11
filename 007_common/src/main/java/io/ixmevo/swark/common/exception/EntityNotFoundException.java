/*
 * Unchecked exception carrying only a message, for an entity that cannot be found.
 */
package io.ixmevo.swark.common.exception;

public class EntityNotFoundException extends RuntimeException {

    public EntityNotFoundException(String message) {
        super(message);
    }
}
