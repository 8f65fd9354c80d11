/*
 * Immutable holder of three local cache settings, a maximum size, a ttl and a reload-on-expire
 * flag, read through getters and printed by toString.
 */
package io.ixmevo.swark.cache.spring;

public class LocalCacheConfig {

    private final int maxSize;
    private final int ttl;
    /**
     * All three are set once in the constructor without validation, so zero or negative values
     * pass through unchanged.
     */
    private final boolean reloadOnExpire;

    public LocalCacheConfig(int maxSize, int ttl, boolean reloadOnExpire) {
        this.maxSize = maxSize;
        this.ttl = ttl;
        this.reloadOnExpire = reloadOnExpire;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public int getTTL() {
        return ttl;
    }

    public boolean isReloadOnExpire() {
        return reloadOnExpire;
    }

    @Override
    public String toString() {
        return "LocalCacheConfig{" +
                "maxSize=" + maxSize +
                ", ttl=" + ttl +
                ", reloadOnExpire=" + reloadOnExpire +
                '}';
    }

}
