/*
 * Unchecked exception for a rejected marketplace token, tagged with the NonCriticalException
 * marker.
 */
package io.ixmevo.swark.common.exception;

public class InvalidMarketplaceTokenException extends RuntimeException implements NonCriticalException {

    public InvalidMarketplaceTokenException(String message) {
        super(message);
    }
}
