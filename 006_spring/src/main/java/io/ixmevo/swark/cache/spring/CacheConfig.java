/*
 * Supplies per-cache settings through default methods: no TTL by default, and an error budget of
 * 10 per minute that bypasses the native cache for 5 minutes once spent.
 */
package io.ixmevo.swark.cache.spring;

import java.time.Duration;

public interface CacheConfig {

    public static final Duration DEFAULT_DISABLE_TIME = Duration.ofMinutes(5);
    public static final int DEFAULT_ERROR_COUNT_TO_DISABLE = 10;
    public static final Duration DEFAULT_ERROR_LIMIT_PERIOD = Duration.ofMinutes(1);

    default public Long getTtl() {
        return null;
    }

    default public Duration getDisableTimeOnError() {
        return DEFAULT_DISABLE_TIME;
    }

    default public int getErrorCountToDisable() {
        return DEFAULT_ERROR_COUNT_TO_DISABLE;
    }

    default public Duration getErrorLimitPeriod() {
        return DEFAULT_ERROR_LIMIT_PERIOD;
    }

}
