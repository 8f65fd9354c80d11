/*
 * Merges two CacheConfig instances into one whose ttl comes from the override config when it has
 * one and from the base otherwise; ttl is the only value copied.
 */
package io.ixmevo.swark.cache.spring;

public final class RebasedCacheConfig implements CacheConfig {

    private Long ttl;

    /**
     * Both arguments must be non-null, since each is dereferenced. With a base ttl of 60, an
     * override of null gives 60 and an override of 10 gives 10; if both are null, ttl stays null.
     */
    private RebasedCacheConfig(CacheConfig baseConfig, CacheConfig config) {
        if (baseConfig.getTtl() != null) {
            this.ttl = baseConfig.getTtl();
        }
        if (config.getTtl() != null) {
            this.ttl = config.getTtl();
        }
    }

    @Override
    public Long getTtl() {
        return ttl;
    }

    public static RebasedCacheConfig.Builder builder() {
        return new RebasedCacheConfig.Builder();
    }

    public static class Builder {

        private CacheConfig baseConfig;
        private CacheConfig config;

        public RebasedCacheConfig.Builder baseConfig(CacheConfig baseConfig) {
            this.baseConfig = baseConfig;
            return this;
        }

        public RebasedCacheConfig.Builder config(CacheConfig config) {
            this.config = config;
            return this;
        }

        public CacheConfig build() {
            return new RebasedCacheConfig(baseConfig, config);
        }

    }

}
