/*
 * Pins which shared exception types extend NonCriticalException: duplicate entity, invalid
 * marketplace token and unauthorized do, while entity not found, invalid entity operation and rate
 * limit exceeded do not.
 */
package io.ixmevo.swark.common.exception;

import org.junit.Assert;
import org.junit.Test;

public class NonCriticalExceptionTest {

    @Test
    public void onlyDuplicateTokenAndUnauthorizedAreNonCritical() {
        Assert.assertTrue(new DuplicateEntityException("m") instanceof NonCriticalException);
        Assert.assertTrue(new InvalidMarketplaceTokenException("m") instanceof NonCriticalException);
        Assert.assertTrue(new UnauthorizedException("m") instanceof NonCriticalException);
        // The remaining types checked here stay outside NonCriticalException.
        Assert.assertFalse(new EntityNotFoundException("m") instanceof NonCriticalException);
        Assert.assertFalse(new InvalidEntityOperationException("m") instanceof NonCriticalException);
        Assert.assertFalse(new RateLimitExceededException("m") instanceof NonCriticalException);
    }
}
