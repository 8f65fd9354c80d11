/*
 * Template for supplying named cache configs: subclasses return raw entries from
 * doGetCacheConfigs, and getCacheConfigs rebases each one onto the given default while keeping its
 * name as the key.
 */
package io.ixmevo.swark.cache.spring;

import java.util.Map;
import java.util.stream.Collectors;

public abstract class RebasedCacheConfigProvider implements CacheConfigProvider {

    @Override
    public Map<String, CacheConfig> getCacheConfigs(CacheConfig defaultCacheConfig) {
        return doGetCacheConfigs().entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> RebasedCacheConfig.builder()
                                .baseConfig(defaultCacheConfig)
                                .config(e.getValue())
                                .build()
                ));
    }

    protected abstract Map<String, CacheConfig> doGetCacheConfigs();

}
