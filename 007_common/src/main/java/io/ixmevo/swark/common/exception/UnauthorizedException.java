/*
 * Unchecked exception for an unauthorized request, tagged with the NonCriticalException marker.
 */
package io.ixmevo.swark.common.exception;

public class UnauthorizedException extends RuntimeException implements NonCriticalException {

    public UnauthorizedException(String message) {
        super(message);
    }
}
