package io.ixmevo.swark.cache.spring;

import io.ixmevo.swark.env.utils.RedisContainerContext;
import io.ixmevo.swark.env.utils.TestEnvironmentFactory;
import io.ixmevo.swark.redisson.RedissonConfig;
import io.ixmevo.swark.redisson.RedissonFactory;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.hamcrest.core.Is;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.redisson.api.RedissonClient;
import org.redisson.spring.cache.RedissonSpringCacheManager;
import org.springframework.cache.Cache.ValueRetrievalException;

/**
 * Runs without Spring against the shared Redis container, wrapping a Redisson cache directly.
 */
public class CacheTest {

    private static RedisContainerContext redisContainerContext;

    @BeforeClass
    public static void beforeAll() {
        redisContainerContext = TestEnvironmentFactory.getOrCreateRedis();
    }

    @Before
    public void setup() {
        redisContainerContext.clearCache();
    }

    @After
    public void teardown() {
        redisContainerContext.clearCache();
    }

    /**
     * The config map is empty, so no cache gets per-name settings.
     */
    private static RedissonSpringCacheManager createNativeCacheManager() {
        return new RedissonSpringCacheManager(
                redisContainerContext.getRedisson(), new ConcurrentHashMap<>());
    }

    private static CacheConfig oneErrorDisablesForAMinute() {
        return SimpleCacheConfig.builder()
                .disableTimeOnErrors(Duration.ofMinutes(1))
                .errorCountToDisable(1)
                .errorLimitPeriod(Duration.ofMinutes(1))
                .build();
    }

    @Test
    public void cacheOperationsShouldBeDisabledWhenThereAreTooManyErrors() throws Exception {
        AtomicBoolean errorInjectionEnabled = new AtomicBoolean();
        AtomicBoolean cacheOperationFailed = new AtomicBoolean();

        RedissonClient redisson = redisContainerContext.getRedisson();
        RedissonSpringCacheManager redissonSpringCacheManager = createNativeCacheManager();
        // One error inside a 5 s period disables the cache for 1 s. After the 5 s sleeps below,
        // the earlier error has left the period and the disable time has passed.
        CacheConfig cacheConfig = SimpleCacheConfig.builder()
                .disableTimeOnErrors(Duration.ofSeconds(1))
                .errorCountToDisable(1)
                .errorLimitPeriod(Duration.ofSeconds(5))
                .build();
        // Fails native reads on demand. The flag records whether a call reached the native cache
        // and failed, which tells a disabled cache apart from a failing one.
        Cache cache = new Cache(
                redissonSpringCacheManager.getCache("test-cache"), redisson, cacheConfig, null) {

            @Override
            protected <T> T getFromNativeCache(Object key, Class<T> type) {
                if (errorInjectionEnabled.get()) {
                    throw new IllegalStateException("Redis is down");
                }
                return super.getFromNativeCache(key, type);
            }

            @Override
            protected void onCacheOperationFail(Throwable t) {
                cacheOperationFailed.set(true);
            }
        };

        // Injection is off, so this value reaches Redis. It stays there for the whole test,
        // because Redis is cleared only in setup and teardown.
        cache.put("key", "value");

        String value = cache.get("key", String.class);
        Assert.assertThat(value, Is.is("value"));

        // Since error injection is on, cache operation will fail
        // One "get" call will trigger error intentionally and cache
        // operations starts to be disabled
        errorInjectionEnabled.set(true);
        // Each call resets the flag first, so the assertion reflects only that call.
        cacheOperationFailed.set(false);

        // A single failure reaches errorCountToDisable = 1. The get returns null instead of
        // throwing.
        value = cache.get("key", String.class);
        Assert.assertNull(value);
        Assert.assertTrue(cacheOperationFailed.get());

        // Cache operations are disabled since error limit is exceeded
        cacheOperationFailed.set(false);

        // Disabled: null comes back without calling the native cache, so no failure is recorded.
        value = cache.get("key", String.class);
        Assert.assertNull(value);
        Assert.assertFalse(cacheOperationFailed.get());

        // Cache operations are disabled due exceed error limit
        cacheOperationFailed.set(false);

        value = cache.get("key", String.class);
        Assert.assertNull(value);
        Assert.assertFalse(cacheOperationFailed.get());

        // Error period will be timed out while we are getting the following values
        // cache operations will be disabled for 1 seconds after the disable limit
        // is reached
        Thread.sleep(5000);

        // After error period is timed out for the first error occurred,
        // "get" operation should trigger error again on native cache
        // Cache operations fail and starts to be disabled since error limit is exceeded
        cacheOperationFailed.set(false);

        // The 1 s disable and the 5 s period have both elapsed, so this call reaches the native
        // cache again, fails, and disables it again.
        value = cache.get("key", String.class);
        Assert.assertNull(value);
        Assert.assertTrue(cacheOperationFailed.get());

        // Cache operations are disabled due to exceeded error limit
        cacheOperationFailed.set(false);

        value = cache.get("key", String.class);
        Assert.assertNull(value);
        Assert.assertFalse(cacheOperationFailed.get());

        // Again cache operations are disabled due to exceeded error limit
        cacheOperationFailed.set(false);

        value = cache.get("key", String.class);
        Assert.assertNull(value);
        Assert.assertFalse(cacheOperationFailed.get());

        // Error period will be timed out while we are getting the following values
        // cache operations will be disabled for 1 seconds after the disable limit
        // is reached (Second time now)
        Thread.sleep(5000);

        // Stop error injection on native cache
        errorInjectionEnabled.set(false);

        // After the second time disabling cache operations due to exceeding error limits,
        // the first cache operation get value... This should be the first non-failing
        // call to native cache
        cacheOperationFailed.set(false);

        // The value put before injection started is still in Redis.
        value = cache.get("key", String.class);
        Assert.assertThat(value, Is.is("value"));
        Assert.assertFalse(cacheOperationFailed.get());

        // Getting following values should not trigger any error
        cacheOperationFailed.set(false);

        value = cache.get("key", String.class);
        Assert.assertThat(value, Is.is("value"));
        Assert.assertFalse(cacheOperationFailed.get());

        cacheOperationFailed.set(false);

        value = cache.get("key", String.class);
        Assert.assertThat(value, Is.is("value"));
        Assert.assertFalse(cacheOperationFailed.get());
    }

    @Test
    public void aLoaderFailureIsPassedOnAndTheLoaderRunsWhileTheNativeCacheIsDisabled() {
        AtomicBoolean errorInjectionEnabled = new AtomicBoolean();
        AtomicBoolean cacheOperationFailed = new AtomicBoolean();
        CacheConfig cacheConfig = oneErrorDisablesForAMinute();
        Cache cache = new Cache(createNativeCacheManager().getCache("loader-cache"),
                redisContainerContext.getRedisson(), cacheConfig, null) {

            @Override
            protected <T> T getFromNativeCache(Object key, Callable<T> valueLoader) {
                if (errorInjectionEnabled.get()) {
                    throw new IllegalStateException("Redis is down");
                }
                return super.getFromNativeCache(key, valueLoader);
            }

            @Override
            protected void onCacheOperationFail(Throwable t) {
                cacheOperationFailed.set(true);
            }
        };

        IOException loaderError = new IOException("db is down");
        ValueRetrievalException e = Assert.assertThrows(ValueRetrievalException.class,
                () -> cache.get("key", () -> { throw loaderError; }));
        Assert.assertSame(loaderError, e.getCause());

        // The loader's failure spent none of the budget of one error: this one is within it.
        errorInjectionEnabled.set(true);
        Assert.assertNull(cache.get("key", () -> "loaded"));
        Assert.assertTrue(cacheOperationFailed.get());

        // This error spends the budget; from then on the loader runs without the native cache.
        Assert.assertThat(cache.get("key", () -> "loaded"), Is.is("loaded"));
        errorInjectionEnabled.set(false);
        Assert.assertThat(cache.get("key", () -> "loaded again"), Is.is("loaded again"));
    }

    @Test
    public void whileTheNativeCacheIsBypassedPutAndPutIfAbsentTouchNoPartOfRedis() {
        AtomicBoolean cacheOperationFailed = new AtomicBoolean();
        CacheConfig cacheConfig = oneErrorDisablesForAMinute();
        RedissonClient topicRedisson = RedissonFactory.createRedisson(new RedissonConfig()
                .setHost("localhost").setPort(redisContainerContext.getPort()).setUseClusterMode(false));
        Cache cache = new Cache(createNativeCacheManager().getCache("bypassed-cache"),
                topicRedisson, cacheConfig, null) {

            @Override
            protected void putToNativeCache(Object key, Object value) {
                throw new IllegalStateException("Redis is down");
            }

            @Override
            protected void onCacheOperationFail(Throwable t) {
                cacheOperationFailed.set(true);
            }
        };
        // Once shut down, this client's publish fails at once, as Redis being down would.
        topicRedisson.shutdown();

        // This native error is within the budget of one.
        cache.put("key", "value");
        Assert.assertTrue(cacheOperationFailed.getAndSet(false));

        // This one spends the budget: from then on put and putIfAbsent neither write nor publish.
        cache.put("key", "value");
        Assert.assertNull(cache.putIfAbsent("other", "value"));
        Assert.assertFalse(cacheOperationFailed.get());
    }

}
