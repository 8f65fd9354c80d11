/*
 * Builds the Spring caching setup from redis.* properties: a Redisson connection config, a client,
 * a default per-cache policy and a cache manager. When redis.url keeps its "noop" default, no
 * client is created and caching goes to Spring's NoOpCacheManager. Otherwise, per-cache configs
 * from each CacheConfigProvider bean are merged into one name-keyed map and translated into
 * Redisson cache configs. These are handed, with the default config, optional local-cache settings
 * and the loader factory, to the custom CacheManager. The client bean and the manager bean both
 * test the same redisUrl field, so they agree on noop mode.
 */
package io.ixmevo.swark.cache.spring;

import io.ixmevo.swark.redisson.RedissonConfig;
import io.ixmevo.swark.redisson.RedissonFactory;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.Data;
import org.redisson.api.RedissonClient;
import org.redisson.spring.cache.RedissonSpringCacheManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.support.NoOpCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;

@EnableCaching
@Configuration
@Data
public class CacheConfiguration {

    private static final String ENV_AWS_LAMBDA_FUNCTION_NAME = "AWS_LAMBDA_FUNCTION_NAME";

    /**
     * The literal "noop" default is the switch tested by isNoop; any other value is passed to
     * RedissonConfig as the host.
     */
    @Value("${redis.url:noop}")
    private String redisUrl;

    @Value("${redis.port:6379}")
    private int redisPort;

    /**
     * Milliseconds; becomes the TTL of defaultCacheConfig and of Redisson's default config for
     * cache names that have no explicit entry.
     */
    @Value("${redis.ttl:300000}")
    private long redisTtl;

    @Value("${redis.useClusterMode:true}")
    private boolean redisUseClusterMode;

    @Value("${redis.useSSL:false}")
    private boolean redisUseSSL;

    @Value("${redis.connectionTimeout:10000}")
    private int redisConnectionTimeout;

    @Value("${redis.maxConnectionPoolSize:8}")
    private int redisMaxConnectionPoolSize;

    @Value("${redis.idleConnectionPoolSize:2}")
    private int redisIdleConnectionPoolSize;

    @Value("${redis.nettyThreads:0}")
    private int redisNettyThreads;

    /**
     * Empty by default; passed to RedissonConfig as its prefix.
     */
    @Value("${redis.profile:}")
    private String redisProfile;

    @Value("${redis.localCache.enabled:false}")
    private boolean redisLocalCacheEnabled;

    @Value("${redis.localCache.maxSize:10000}")
    private int redisLocalCacheMaxSize;

    @Value("${redis.localCache.ttl:60000}")
    private int redisLocalCacheTTL;

    @Value("${redis.localCache.reloadOnExpire:false}")
    private boolean redisLocalCacheReloadOnExpire;

    /**
     * This and errorLimitPeriod are milliseconds, turned into Durations in defaultCacheConfig.
     */
    @Value("${redis.disableTimeOnErrors:300000}")
    private long disableTimeOnErrors;

    @Value("${redis.errorCountToDisable:10}")
    private int errorCountToDisable;

    @Value("${redis.errorLimitPeriod:60000}")
    private long errorLimitPeriod;

    /**
     * Empty by default, in which case getAppType falls back to the Lambda function name
     * environment variable.
     */
    @Value("${spring.application.name:}")
    private String appType;

    @Value("${redis.password:}")
    private String redisPassword;

    private boolean isNoop() {
        return "noop".equals(redisUrl);
    }

    @Bean
    public RedissonConfig redissonConfig() {
        return new RedissonConfig()
                .setHost(redisUrl)
                .setPort(redisPort)
                .setUseClusterMode(redisUseClusterMode)
                .setUseSSL(redisUseSSL)
                .setConnectionTimeout(redisConnectionTimeout)
                .setMaxConnectionPoolSize(redisMaxConnectionPoolSize)
                .setIdleConnectionPoolSize(redisIdleConnectionPoolSize)
                .setNettyThreads(redisNettyThreads)
                .setPrefix(redisProfile)
                .setPassword(redisPassword)
                ;
    }

    @Bean
    public RedissonClient redisson(RedissonConfig redissonConfig) {
        // cacheManager takes this bean through an optional injection point and returns before
        // using it in noop mode.
        if (isNoop()) {
            return null;
        }

        return RedissonFactory.createRedisson(redissonConfig);
    }

    @Bean
    public CacheLoaderFactory cacheLoaderFactory() {
        return new CacheLoaderFactory();
    }

    @Bean
    public CacheConfig defaultCacheConfig() {
        return SimpleCacheConfig.builder()
                .ttl(redisTtl)
                .disableTimeOnErrors(Duration.ofMillis(disableTimeOnErrors))
                .errorCountToDisable(errorCountToDisable)
                .errorLimitPeriod(Duration.ofMillis(errorLimitPeriod))
                .build();
    }

    /**
     * Copies only the TTL; a null TTL keeps whatever the Redisson CacheConfig constructor set, not
     * redisTtl.
     */
    private org.redisson.spring.cache.CacheConfig toRedissonCacheConfig(CacheConfig cacheConfig) {
        org.redisson.spring.cache.CacheConfig redissonCacheConfig =
                new org.redisson.spring.cache.CacheConfig();

        if (cacheConfig.getTtl() != null) {
            redissonCacheConfig.setTTL(cacheConfig.getTtl());
        }

        return redissonCacheConfig;
    }

    /**
     * Reached only through the anonymous subclass below, for names missing from the explicit map.
     */
    private org.redisson.spring.cache.CacheConfig configureDefaultRedissonCacheConfig(
            org.redisson.spring.cache.CacheConfig redissonCacheConfig) {
        redissonCacheConfig.setTTL(redisTtl);
        return redissonCacheConfig;
    }

    @Bean
    public org.springframework.cache.CacheManager cacheManager(
            @Autowired(required = false) RedissonClient redisson,
            CacheConfig defaultCacheConfig,
            CacheLoaderFactory cacheLoaderFactory,
            Optional<List<CacheConfigProvider>> cacheConfigProviders) {
        if (isNoop()) {
            return new NoOpCacheManager();
        }

        // allCacheConfigs keeps the project's own config per name for the wrapping manager, while
        // allRedissonCacheConfigs holds the translated form the Redisson manager needs; both are
        // filled in step.
        Map<String, CacheConfig> allCacheConfigs = new HashMap<>();
        ConcurrentMap<String, org.redisson.spring.cache.CacheConfig> allRedissonCacheConfigs =
                new ConcurrentHashMap<>();
        // The Optional lets this bean build when no CacheConfigProvider bean exists.
        if (cacheConfigProviders.isPresent()) {
            for (CacheConfigProvider ccp : cacheConfigProviders.get()) {
                // Each provider is given defaultCacheConfig; a null map from a provider is
                // skipped.
                Map<String, CacheConfig> cacheConfigs = ccp.getCacheConfigs(defaultCacheConfig);
                if (cacheConfigs != null) {
                    cacheConfigs.forEach((name, cacheConfig) -> {
                        // A name returned by two providers stops startup, e.g. providers A and B
                        // both returning "users" throw on B's entry.
                        if (allCacheConfigs.putIfAbsent(name, cacheConfig) != null) {
                            throw new IllegalArgumentException(
                                    "Multiple cache config found for cache " + name);
                        }

                        org.redisson.spring.cache.CacheConfig redissonCacheConfig
                                = toRedissonCacheConfig(cacheConfig);
                        if (allRedissonCacheConfigs.putIfAbsent(name, redissonCacheConfig) != null) {
                            throw new IllegalArgumentException(
                                    "Multiple cache config found for cache " + name);
                        }
                    });
                }
            }
        }

        RedissonSpringCacheManager redissonSpringCacheManager =
                new RedissonSpringCacheManager(redisson, allRedissonCacheConfigs) {
                    // Caches requested by a name with no explicit entry get Redisson's default
                    // config with its TTL replaced by redisTtl.
                    @Override
                    protected org.redisson.spring.cache.CacheConfig createDefaultConfig() {
                        return configureDefaultRedissonCacheConfig(super.createDefaultConfig());
                    }
                };

        // Stays null unless redis.localCache.enabled is true; CacheManager checks this null before
        // looking up a loader.
        LocalCacheConfig localCacheConfig = null;
        if (redisLocalCacheEnabled) {
            localCacheConfig = new LocalCacheConfig(
                    redisLocalCacheMaxSize, redisLocalCacheTTL, redisLocalCacheReloadOnExpire);
        }

        // The Redisson manager is wrapped rather than returned, so Spring resolves caches through
        // the custom CacheManager, which decorates each one.
        return new CacheManager(redissonSpringCacheManager, redisson, defaultCacheConfig,
                allCacheConfigs, localCacheConfig, cacheLoaderFactory, getAppType());
    }

    /**
     * Resolution order is spring.application.name, then AWS_LAMBDA_FUNCTION_NAME, then null;
     * whitespace-only values count as absent because hasText rejects them.
     */
    private String getAppType() {
        if (StringUtils.hasText(appType)) {
            return appType;
        }

        String functionName = System.getenv(ENV_AWS_LAMBDA_FUNCTION_NAME);
        if (StringUtils.hasText(functionName)) {
            return functionName;
        }

        return null;
    }

}
