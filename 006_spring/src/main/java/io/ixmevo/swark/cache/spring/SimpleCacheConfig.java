/*
 * Immutable CacheConfig holding a ttl and three error-handling settings: a disable time, an error
 * count and a counting period. It is built directly or through the Builder.
 */
package io.ixmevo.swark.cache.spring;

import java.time.Duration;

public final class SimpleCacheConfig implements CacheConfig {

    /**
     * May be null; RebasedCacheConfig treats a null ttl as unset and falls back to its base
     * config.
     */
    private final Long ttl;

    private final Duration disableTimeOnErrors;
    private final int errorCountToDisable;
    private final Duration errorLimitPeriod;

    public SimpleCacheConfig(Long ttl, Duration disableTimeOnErrors, int errorCountToDisable, Duration errorLimitPeriod) {
        this.ttl = ttl;
        this.disableTimeOnErrors = disableTimeOnErrors;
        this.errorCountToDisable = errorCountToDisable;
        this.errorLimitPeriod = errorLimitPeriod;
    }

    @Override
    public Long getTtl() {
        return ttl;
    }

    @Override
    public Duration getDisableTimeOnError() {
        return disableTimeOnErrors;
    }

    @Override
    public int getErrorCountToDisable() {
        return errorCountToDisable;
    }

    @Override
    public Duration getErrorLimitPeriod() {
        return errorLimitPeriod;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * Stays null unless ttl is called, which leaves the value to be supplied by rebasing.
         */
        private Long ttl;

        /**
         * Defaults used when a setter is not called come from the constants inherited from
         * CacheConfig.
         */
        private Duration disableTimeOnErrors = DEFAULT_DISABLE_TIME;
        private int errorCountToDisable = DEFAULT_ERROR_COUNT_TO_DISABLE;
        private Duration errorLimitPeriod = DEFAULT_ERROR_LIMIT_PERIOD;

        /**
         * Takes a primitive, so a builder can leave the ttl unset only by not calling this method.
         */
        public Builder ttl(long ttl) {
            this.ttl = ttl;
            return this;
        }

        public Builder disableTimeOnErrors(Duration disableTimeOnErrors) {
            this.disableTimeOnErrors = disableTimeOnErrors;
            return this;
        }

        public Builder errorCountToDisable(int errorCountToDisable) {
            this.errorCountToDisable = errorCountToDisable;
            return this;
        }

        public Builder errorLimitPeriod(Duration errorLimitPeriod) {
            this.errorLimitPeriod = errorLimitPeriod;
            return this;
        }

        /**
         * Nothing is validated here, so null durations or a zero count given to the setters go
         * straight into the config.
         */
        public CacheConfig build() {
            return new SimpleCacheConfig(
                    ttl, disableTimeOnErrors, errorCountToDisable, errorLimitPeriod
            );
        }

    }

}
