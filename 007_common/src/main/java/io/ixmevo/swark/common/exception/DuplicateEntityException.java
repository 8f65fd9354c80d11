/*
 * Unchecked exception for a duplicate entity, tagged with the NonCriticalException marker.
 */
package io.ixmevo.swark.common.exception;

public class DuplicateEntityException extends RuntimeException implements NonCriticalException {

    public DuplicateEntityException(String message) {
        super(message);
    }
}
