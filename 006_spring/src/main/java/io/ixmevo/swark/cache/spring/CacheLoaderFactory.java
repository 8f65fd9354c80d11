/*
 * Indexes each CacheLoader bean by the cache name it reports, after the application context is
 * injected, so getCacheLoader returns that cache's loader or null.
 */
package io.ixmevo.swark.cache.spring;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class CacheLoaderFactory {
    @Autowired
    private ApplicationContext applicationContext;

    private final Map<String, CacheLoader> cacheLoaderMap = new HashMap<>();

    @PostConstruct
    public void afterInit() {
        Map<String, CacheLoader> cacheLoaderBeans = applicationContext.getBeansOfType(CacheLoader.class);
        if (cacheLoaderBeans != null) {
            for (CacheLoader cacheLoader : cacheLoaderBeans.values()) {
                // If two loaders report the same name, the later one in iteration silently
                // replaces the earlier.
                cacheLoaderMap.put(cacheLoader.getCacheName(), cacheLoader);
            }
        }
    }

    public CacheLoader getCacheLoader(String cacheName) {
        return cacheLoaderMap.get(cacheName);
    }
}
