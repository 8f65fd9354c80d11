/*
 * Integration tests for the Spring cache setup over Redis through Redisson. The CacheManager from
 * CacheConfiguration stores each cache as a Redis map cache named after it, prefixed by
 * redis.profile when set. An optional local tier is invalidated over a Redis topic, config
 * providers set per-cache TTLs, metrics go to the active ExecutionContext, and redis.url=noop
 * turns caching off. Contexts are built through context(), which records them so teardown can
 * close them; teardown also drops the active context and wipes Redis.
 */
package io.ixmevo.swark.cache.spring;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.greaterThan;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasEntry;
import static org.hamcrest.Matchers.lessThanOrEqualTo;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.ixmevo.swark.env.utils.RedisContainerContext;
import io.ixmevo.swark.env.utils.TestEnvironmentFactory;
import io.ixmevo.swark.monitoring.ExecutionContext;
import io.ixmevo.swark.redisson.InvalidationEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.redisson.api.RMapCache;
import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.cache.Cache;
import org.springframework.cache.support.NoOpCacheManager;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.test.context.support.TestPropertySourceUtils;

public class CacheConfigurationTest {

    /**
     * Shared Redis container, fetched once per class and wiped before the first test and after
     * each test.
     */
    private static RedisContainerContext redis;

    /**
     * Every context built during a test; teardown closes them so their clients and listeners do
     * not outlive the test.
     */
    private final List<AnnotationConfigApplicationContext> contexts = new ArrayList<>();

    @BeforeClass
    public static void beforeAll() {
        redis = TestEnvironmentFactory.getOrCreateRedis();
        redis.clearCache();
    }

    @After
    public void teardown() {
        ExecutionContext.removeActive();
        contexts.forEach(AnnotationConfigApplicationContext::close);
        redis.clearCache();
    }

    /**
     * Connection properties go in first and the test's own properties second, so a test's value
     * for the same key, such as redis.url=noop, replaces the default.
     */
    private AnnotationConfigApplicationContext context(Object[] beans, String... properties) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        TestPropertySourceUtils.addInlinedPropertiesToEnvironment(context, "redis.url=localhost",
                "redis.port=" + redis.getPort(), "redis.useClusterMode=false");
        TestPropertySourceUtils.addInlinedPropertiesToEnvironment(context, properties);
        // Beans are registered as ready singletons named bean0, bean1 and so on before refresh,
        // which is how loaders and config providers reach CacheConfiguration in these tests.
        for (int i = 0; i < beans.length; i++) {
            context.getBeanFactory().registerSingleton("bean" + i, beans[i]);
        }
        context.register(CacheConfiguration.class);
        contexts.add(context);
        context.refresh();
        return context;
    }

    private Cache cache(String name, Object[] beans, String... properties) {
        return context(beans, properties).getBean(org.springframework.cache.CacheManager.class).getCache(name);
    }

    private static RMapCache<Object, Object> stored(String name) {
        return redis.getRedisson().getMapCache(name);
    }

    /**
     * Polls up to 50 times at 100 ms, about five seconds, for changes that arrive asynchronously,
     * such as topic invalidations and reloads. It then asserts once more, so a timeout fails the
     * test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void cachesWorkThroughRedisUnderTheProfileAndNoopTurnsCachingOff() {
        // redis.ttl is in milliseconds: the remaining TTL of "k" is asserted below to be between
        // 50000 and 60000.
        Cache cache = cache("books", new Object[0], "redis.profile=app", "redis.ttl=60000");
        cache.put("k", "v");
        // putIfAbsent returns null when the key was free, and the existing value rather than the
        // offered one when it was taken.
        assertNull(cache.putIfAbsent("n", "w"));
        assertEquals("v", cache.putIfAbsent("k", "x").get());
        assertEquals("v", stored("app:books").get("k"));
        assertEquals("w", stored("app:books").get("n"));
        assertThat(stored("app:books").remainTimeToLive("k"), allOf(greaterThan(50000L), lessThanOrEqualTo(60000L)));
        cache.evict("k");
        assertNull(cache.get("k"));
        assertFalse(stored("app:books").containsKey("k"));
        cache.clear();
        // clear removes the whole Redis key, not just its entries.
        assertEquals(0, redis.getRedisson().getKeys().countExists("app:books"));

        // With redis.url=noop, no RedissonClient bean is created.
        AnnotationConfigApplicationContext noop = context(new Object[0], "redis.url=noop");
        assertTrue(noop.getBean(org.springframework.cache.CacheManager.class) instanceof NoOpCacheManager);
        assertNull(noop.getBeanProvider(RedissonClient.class).getIfAvailable());
    }

    @Test
    public void localTierKeepsHitsAndNullsUntilAnotherInstanceEvictsOrClears() throws Exception {
        List<String> sources = new CopyOnWriteArrayList<>();
        // Listens on the cache's invalidation topic to capture the source ids the instances
        // publish.
        RTopic topic = redis.getRedisson().getTopic("users$Invalidation");
        int listener = topic.addListener(InvalidationEvent.class, (channel, event) -> sources.add(event.getSourceId()));
        String[] properties = {"redis.localCache.enabled=true", "spring.application.name=orders"};
        // Two contexts act as two application instances sharing one Redis.
        Cache one = cache("users", new Object[0], properties);
        Cache two = cache("users", new Object[0], properties);
        one.put("k", "v");
        // A null value is cached too: reading it gives a wrapper whose get() is null, while a
        // plain miss returns null itself.
        one.put("n", null);
        one.put("a", "b");
        assertEquals("v", two.get("k", String.class));
        assertNull(two.get("n").get());
        assertEquals("b", two.get("a").get());

        // After Redis is wiped, two still answers from its local tier, including the cached null.
        redis.clearCache();
        assertEquals("v", two.get("k").get());
        assertNull(two.get("n").get());
        // The new value reaches two's local tier only after an invalidation message, hence the
        // polling.
        one.put("k", "w");
        await(() -> "w".equals(two.get("k", String.class)));

        one.evict("k");
        await(() -> two.get("k") == null);
        assertEquals("b", two.get("a").get());
        // clear on one empties two's local tier of both remaining keys.
        one.clear();
        await(() -> two.get("a") == null && two.get("n") == null);
        topic.removeListener(listener);
        // Source ids begin with spring.application.name followed by "::".
        assertThat(sources, hasItem(startsWith("orders::")));
    }

    @Test
    public void reloadOnExpireReloadsLocalEntriesThroughTheLoaderOfTheirCache() throws Exception {
        // The loader is a bean tied to "prices" through getCacheName, so only that cache reloads.
        CacheLoader<String, String> loader = new CacheLoader<String, String>() {
            @Override
            public String getCacheName() {
                return "prices";
            }

            @Override
            public String load(String key) {
                return "loaded " + key;
            }
        };
        // Local entries expire quickly enough to lapse within await. With reloadOnExpire, an
        // expired prices entry is reloaded through the loader even though Redis was wiped, while
        // "others", which has no loader, ends up empty.
        AnnotationConfigApplicationContext context = context(new Object[]{loader}, "redis.localCache.enabled=true",
                "redis.localCache.ttl=300", "redis.localCache.reloadOnExpire=true");
        Cache prices = context.getBean(org.springframework.cache.CacheManager.class).getCache("prices");
        Cache others = context.getBean(org.springframework.cache.CacheManager.class).getCache("others");
        prices.put("k", "v");
        others.put("k", "v");
        redis.clearCache();
        await(() -> "loaded k".equals(prices.get("k", String.class)));
        assertNull(others.get("k"));
    }

    @Test
    public void configProvidersSetPerCacheTtlsOverTheDefaultAndOneNameTwiceStopsStartup() {
        // "short" sets its own 5000 TTL, while "rebased" sets none and gets the redis.ttl default
        // of 60000.
        RebasedCacheConfigProvider rebased = new RebasedCacheConfigProvider() {
            @Override
            protected Map<String, CacheConfig> doGetCacheConfigs() {
                Map<String, CacheConfig> configs = new HashMap<>();
                configs.put("short", SimpleCacheConfig.builder().ttl(5000).build());
                configs.put("rebased", SimpleCacheConfig.builder().build());
                return configs;
            }
        };
        // A plain provider given as a lambda; its "kept" cache is read back below through getMap.
        CacheConfigProvider plain = defaults -> Collections.singletonMap("kept", SimpleCacheConfig.builder().build());
        org.springframework.cache.CacheManager cacheManager = context(new Object[]{rebased, plain}, "redis.ttl=60000")
                .getBean(org.springframework.cache.CacheManager.class);
        // "other" has no provider entry, so it gets the default TTL.
        for (String name : new String[]{"short", "rebased", "kept", "other"}) {
            cacheManager.getCache(name).put("k", "v");
        }
        assertThat(stored("short").remainTimeToLive("k"), allOf(greaterThan(3000L), lessThanOrEqualTo(5000L)));
        assertThat(stored("rebased").remainTimeToLive("k"), allOf(greaterThan(50000L), lessThanOrEqualTo(60000L)));
        assertThat(stored("other").remainTimeToLive("k"), allOf(greaterThan(50000L), lessThanOrEqualTo(60000L)));
        assertEquals("v", redis.getRedisson().getMap("kept").get("k"));

        try {
            // Registering one provider twice names each of its caches twice, which fails startup
            // with a BeanCreationException.
            context(new Object[]{rebased, rebased});
            fail();
        } catch (BeanCreationException e) {
            assertThat(e.getMostSpecificCause().getMessage(), startsWith("Multiple cache config found for cache"));
        }
    }

    @Test
    public void cacheMetricsGoToTheActiveExecutionContext() {
        ExecutionContext executionContext = new ExecutionContext();
        ExecutionContext.setActive(executionContext);
        // Metric trace: get "k" hits locally (get 1, hit 1, local hit 1), then evict (evict 1).
        // The next get misses both tiers (get 2, miss 1, local miss 1). The stored String "s" is
        // asked for as Integer, which misses locally and counts an error (get 3, local miss 2,
        // error 1).
        Cache cache = cache("stats", new Object[0], "redis.localCache.enabled=true");
        cache.put("k", "v");
        cache.get("k", String.class);
        cache.evict("k");
        cache.get("k");
        // Written straight into Redis, so the local tier never saw it.
        stored("stats").put("s", "v");
        assertNull(cache.get("s", Integer.class));

        Map<String, Object> info = executionContext.getAllExecutionInfo();
        assertThat(info, hasEntry("cache.get.count", 3));
        assertThat(info, hasEntry("cache.put.count", 1));
        assertThat(info, hasEntry("cache.evict.count", 1));
        assertThat(info, hasEntry("cache.hit.count", 1));
        assertThat(info, hasEntry("cache.miss.count", 1));
        assertThat(info, hasEntry("cache.local.hit.count", 1));
        assertThat(info, hasEntry("cache.local.miss.count", 2));
        assertThat(info, hasEntry("cache.error.count", 1));
    }

    @Test
    public void aLocalSlotTakesAPutOnlyFromItsSoleUndisturbedOwner() {
        LocalCache local = new LocalCache(null, 10, 60000);
        // Two owners of one slot: the first is refused a put both while the second holds it and
        // after the second releases.
        long first = local.tryOwn("k");
        long second = local.tryOwn("k");
        assertFalse(local.putIfAvailable(first, "k", "stale"));
        local.releaseIfOwned(second, "k");
        assertFalse(local.putIfAvailable(first, "k", "stale"));
        local.releaseIfOwned(first, "k");

        // A sole owner with nothing interfering may put.
        long owner = local.tryOwn("k");
        assertTrue(local.putIfAvailable(owner, "k", "v"));
        local.releaseIfOwned(owner, "k");

        // ownAll blocks puts for every key until releaseAll, so "j" stays empty while "k" keeps
        // its earlier value.
        local.ownAll();
        owner = local.tryOwn("j");
        assertFalse(local.putIfAvailable(owner, "j", "x"));
        local.releaseIfOwned(owner, "j");
        local.releaseAll();
        assertEquals("v", local.get("k"));
        assertNull(local.get("j"));
    }

}
