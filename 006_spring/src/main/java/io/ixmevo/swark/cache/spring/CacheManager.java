/*
 * Spring cache manager that registers no caches up front and builds each one on first request by
 * name. It asks the wrapped manager for the underlying cache, then wraps it in a Cache. The
 * wrapper gets the Redisson client, the cache's own config or the default, the local-cache
 * settings and, when reload on expire is on, that name's loader.
 */
package io.ixmevo.swark.cache.spring;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.redisson.api.RedissonClient;
import org.springframework.cache.support.AbstractCacheManager;

public class CacheManager extends AbstractCacheManager {

    private final org.springframework.cache.CacheManager cacheManager;
    private final RedissonClient redisson;
    private final CacheConfig defaultCacheConfig;
    private final Map<String, CacheConfig> cacheConfigs;
    private final LocalCacheConfig localCacheConfig;
    private final CacheLoaderFactory cacheLoaderFactory;
    private final String appName;

    public CacheManager(org.springframework.cache.CacheManager cacheManager, RedissonClient redisson, CacheConfig defaultCacheConfig,
                               Map<String, CacheConfig> cacheConfigs, LocalCacheConfig localCacheConfig,
                               CacheLoaderFactory cacheLoaderFactory,
                               String appName) {
        this.cacheManager = cacheManager;
        this.redisson = redisson;
        this.defaultCacheConfig = defaultCacheConfig;
        this.cacheConfigs = cacheConfigs;
        this.localCacheConfig = localCacheConfig;
        this.cacheLoaderFactory = cacheLoaderFactory;
        this.appName = appName;
    }

    @Override
    protected Collection<? extends org.springframework.cache.Cache> loadCaches() {
        // Empty, so each name goes through getMissingCache; AbstractCacheManager keeps the
        // returned cache for later lookups.
        return Collections.EMPTY_LIST;
    }

    @Override
    protected org.springframework.cache.Cache getMissingCache(String name) {
        org.springframework.cache.Cache cache = cacheManager.getCache(name);

        if (cache != null) {
            CacheLoader cacheLoader = null;
            // A loader is looked up only when local caching is enabled with reloadOnExpire set;
            // otherwise null is passed to the wrapper.
            if (cacheLoaderFactory != null && localCacheConfig != null && localCacheConfig.isReloadOnExpire()) {
                cacheLoader = cacheLoaderFactory.getCacheLoader(name);
            }

            CacheConfig cacheConfig = cacheConfigs.get(name);
            if (cacheConfig == null) {
                cacheConfig = defaultCacheConfig;
            }

            return new Cache(cache, redisson, cacheConfig, localCacheConfig, cacheLoader, appName);
        } else {
            // A name the wrapped manager cannot resolve stays unresolved here too.
            return null;
        }
    }

}
