/*
 * Returns cache configs by string key, given a default CacheConfig.
 */
package io.ixmevo.swark.cache.spring;

import java.util.Map;

public interface CacheConfigProvider {

    Map<String, CacheConfig> getCacheConfigs(CacheConfig defaultCacheConfig);

}
