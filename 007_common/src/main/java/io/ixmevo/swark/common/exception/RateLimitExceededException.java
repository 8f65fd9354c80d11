/*
 * Unchecked, message-only exception raised when a rate limit is exceeded.
 */
package io.ixmevo.swark.common.exception;

public class RateLimitExceededException extends RuntimeException {

    public RateLimitExceededException(String message) {
        super(message);
    }
}
