/*
 * Wraps a Spring cache (the native cache here) and adds four things: an optional in-process
 * LocalCache in front of it, invalidation across instances over a Redisson topic, an error budget
 * that bypasses the native cache for a while, and per-operation metrics. Each read or write first
 * uses the local cache, then calls an *Internal method. That method skips the native call while
 * bypassed and passes failures to onCacheError. The write operations then publish an
 * InvalidationEvent so that other instances with a local cache drop the key. Local cache access is
 * bracketed by tryOwn or ownAll, with the matching release in a finally block. Metrics go to the
 * group of the active ExecutionContext, or to a throwaway group when none is active.
 */
package io.ixmevo.swark.cache.spring;

import io.github.bucket4j.Bandwidth;
import io.github.bucket4j.Bucket;
import io.ixmevo.swark.cache.spring.monitoring.CacheExecutionInfoGroup;
import io.ixmevo.swark.monitoring.ExecutionContext;
import io.ixmevo.swark.redisson.InvalidationEvent;
import io.ixmevo.swark.redisson.NullValue;
import io.ixmevo.swark.utils.ExceptionUtils;

import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.redisson.api.RTopic;
import org.redisson.api.RedissonClient;
import org.redisson.api.listener.MessageListener;
import org.springframework.cache.support.SimpleValueWrapper;

public class Cache implements org.springframework.cache.Cache {

    public static final String SINGLE_ITEM_CACHE_KEY = "@@@";

    private final Logger logger = LogManager.getLogger(getClass());

    /**
     * Per-thread switch set by disableLocalCache. While it is set, this thread's operations
     * neither read nor write the local cache and go straight to the native cache.
     */
    private final ThreadLocal<Boolean> threadLocalLocalCacheDisableState = new ThreadLocal<>();

    private final org.springframework.cache.Cache cache;
    private final LocalCache localCache;
    private final RTopic invalidationTopic;
    /**
     * Unique per instance, even for the same appName, because of the random UUID. The listener
     * compares it with the event's source id to ignore events this instance published.
     */
    private final String id;

    /**
     * Length of the bypass in milliseconds, converted once from the configured Duration.
     */
    private final long disableTimeOnErrors;
    private final Bucket errorBucket;

    /**
     * Epoch-millis deadline until which the native cache is bypassed. 0 means not disabled, since
     * any current time is later. Volatile because onCacheError writes it while every operation
     * thread reads it without locking.
     */
    private volatile long disabledUntilBecauseOfError = 0;

    public Cache(org.springframework.cache.Cache cache,
                 RedissonClient redisson,
                 CacheConfig cacheConfig,
                 String appName) {
        // Builds an instance with no local cache. It neither listens for invalidations nor keeps
        // local copies, but it still publishes invalidations on put, putIfAbsent, evict and clear.
        this(cache, redisson, cacheConfig, null, null, appName);
    }

    public Cache(org.springframework.cache.Cache cache,
                 RedissonClient redisson,
                 CacheConfig cacheConfig,
                 LocalCacheConfig localCacheConfig,
                 CacheLoader cacheLoader,
                 String appName) {
        this.id = appName == null ? UUID.randomUUID().toString() : (appName + "::" + UUID.randomUUID());
        this.cache = cache;
        // Every instance built for the same cache name shares this topic, which is how
        // invalidations reach other instances.
        this.invalidationTopic = redisson.getTopic(cache.getName() + "$Invalidation");

        if (localCacheConfig != null) {
            this.localCache = new LocalCache(this, localCacheConfig.getMaxSize(), localCacheConfig.getTTL(), cacheLoader);
            // Only instances with a local cache listen. Instances without one still publish on
            // put, evict and clear. Puts publish only while the native cache is in use.
            invalidationTopic.addListener(InvalidationEvent.class, new MessageListener<InvalidationEvent>() {
                @Override
                public void onMessage(CharSequence channel, InvalidationEvent invalidationEvent) {
                    if (invalidationEvent == null) {
                        return;
                    }

                    // Own events are skipped because the publishing instance already updated its
                    // local cache before publishing.
                    if (id.equals(invalidationEvent.getSourceId())) {
                        return;
                    }

                    try {
                        // A null key comes from clear(), so the whole local cache is emptied while
                        // all keys are owned.
                        if (invalidationEvent.getKey() == null) {
                            localCache.ownAll();
                            try {
                                localCache.clear();
                            } finally {
                                localCache.releaseAll();
                            }
                        } else {
                            long ownId = localCache.tryOwn(invalidationEvent.getKey());
                            try {
                                localCache.remove(invalidationEvent.getKey());
                            } finally {
                                localCache.releaseIfOwned(ownId, invalidationEvent.getKey());
                            }
                        }
                    } catch (Throwable t) {
                        // Failures are logged here and not thrown, so they stay inside the
                        // listener callback.
                        logger.error("Error occurred while handling cache invalidation event", t);
                    }

                }
            });
        } else {
            this.localCache = null;
        }

        // With the CacheConfig defaults, the bucket holds 10 tokens over a one-minute period. Each
        // native-cache error takes one token, and the first error that finds the bucket empty
        // bypasses the native cache for 300000 ms.
        this.disableTimeOnErrors = cacheConfig.getDisableTimeOnError().toMillis();
        this.errorBucket = Bucket.builder()
                .addLimit(Bandwidth.simple(cacheConfig.getErrorCountToDisable(), cacheConfig.getErrorLimitPeriod()))
                .build();
    }

    /**
     * Local-cache values use NullValue for null because localCache.get returning null means a
     * miss. A stored NullValue lets a cached null count as a hit.
     */
    private Object toStoreValue(Object value) {
        if (value == null) {
            return new NullValue();
        }
        return value;
    }

    private <T> T fromStoreValue(T value) {
        if (value instanceof NullValue) {
            return null;
        }
        return value;
    }

    /**
     * Pair with enableLocalCache on the same thread. enableLocalCache removes the ThreadLocal
     * entry instead of storing false, so no value stays attached to a reused thread.
     */
    void disableLocalCache() {
        threadLocalLocalCacheDisableState.set(true);
    }

    void enableLocalCache() {
        threadLocalLocalCacheDisableState.remove();
    }

    private boolean isLocalCacheDisabled() {
        return Boolean.TRUE.equals(threadLocalLocalCacheDisableState.get());
    }

    @Override
    public String getName() {
        return cache.getName();
    }

    @Override
    public Object getNativeCache() {
        return cache.getNativeCache();
    }

    /**
     * Never returns null, so callers can count without checks. Without an active context or its
     * cache group, the counts go to a new group that nothing else holds and are lost.
     */
    protected CacheExecutionInfoGroup getCacheExecutionInfoGroup() {
        CacheExecutionInfoGroup cacheExecutionInfoGroup = null;

        ExecutionContext executionContext = ExecutionContext.getActive();
        if (executionContext != null) {
            cacheExecutionInfoGroup =
                    executionContext.getExecutionInfoGroup(CacheExecutionInfoGroup.GROUP_NAME);
        }

        if (cacheExecutionInfoGroup != null) {
            return cacheExecutionInfoGroup;
        }

        return new CacheExecutionInfoGroup();
    }

    protected ValueWrapper getFromNativeCache(Object key) {
        return cache.get(key);
    }

    /**
     * While bypassed, returns null, which callers count as a miss. An error is rethrown while the
     * budget still has tokens; otherwise it is swallowed and also reads as a miss.
     */
    protected ValueWrapper getInternal(Object key) {
        long currentTime = System.currentTimeMillis();
        if (disabledUntilBecauseOfError > currentTime) {
            return null;
        }

        try {
            return getFromNativeCache(key);
        } catch (Throwable t) {
            if (onCacheError(t)) {
                ExceptionUtils.sneakyThrow(t);
            }
        }

        return null;
    }

    protected <T> T getFromNativeCache(Object key, Class<T> type) {
        return cache.get(key, type);
    }

    /**
     * Follows the same bypass and error rules as getInternal(Object).
     */
    protected <T> T getInternal(Object key, Class<T> type) {
        long currentTime = System.currentTimeMillis();
        if (disabledUntilBecauseOfError > currentTime) {
            return null;
        }

        try {
            return getFromNativeCache(key, type);
        } catch (Throwable t) {
            if (onCacheError(t)) {
                ExceptionUtils.sneakyThrow(t);
            }
        }

        return null;
    }

    protected <T> T getFromNativeCache(Object key, Callable<T> valueLoader) {
        return cache.get(key, valueLoader);
    }

    /**
     * While disabled, or once the budget is spent, valueLoader runs without the native cache. A
     * failing valueLoader is no cache error: its ValueRetrievalException is passed on.
     */
    protected <T> T getInternal(Object key, Callable<T> valueLoader) {
        long currentTime = System.currentTimeMillis();
        if (disabledUntilBecauseOfError > currentTime) {
            return load(key, valueLoader);
        }

        try {
            return getFromNativeCache(key, valueLoader);
        } catch (ValueRetrievalException e) {
            throw e;
        } catch (Throwable t) {
            if (onCacheError(t)) {
                ExceptionUtils.sneakyThrow(t);
            }
        }

        // Reached only after an error was swallowed, meaning the budget just ran out, so the value
        // is loaded directly, as it is while bypassed.
        return load(key, valueLoader);
    }

    /**
     * Any Exception from the loader, checked or unchecked, is wrapped together with the key, as
     * the Spring Cache contract for get(key, Callable) requires. An Error passes through
     * unwrapped.
     */
    private static <T> T load(Object key, Callable<T> valueLoader) {
        try {
            return valueLoader.call();
        } catch (Exception e) {
            throw new ValueRetrievalException(key, valueLoader, e);
        }
    }

    protected void putToNativeCache(Object key, Object value) {
        cache.put(key, value);
    }

    /**
     * While bypassed, the write is dropped silently. A write whose error is swallowed is also
     * dropped.
     */
    protected void putInternal(Object key, Object value) {
        long currentTime = System.currentTimeMillis();
        if (disabledUntilBecauseOfError > currentTime) {
            return;
        }

        try {
            putToNativeCache(key, value);
        } catch (Throwable t) {
            if (onCacheError(t)) {
                ExceptionUtils.sneakyThrow(t);
            }
        }
    }

    protected ValueWrapper putIfAbsentToNativeCache(Object key, Object value) {
        return cache.putIfAbsent(key, value);
    }

    /**
     * Null here means either that the key was absent and the value was stored, or that the call
     * was skipped or its error swallowed. putIfAbsent cannot tell these cases apart.
     */
    protected ValueWrapper putIfAbsentInternal(Object key, Object value) {
        long currentTime = System.currentTimeMillis();
        if (disabledUntilBecauseOfError > currentTime) {
            return null;
        }

        try {
            return putIfAbsentToNativeCache(key, value);
        } catch (Throwable t) {
            if (onCacheError(t)) {
                ExceptionUtils.sneakyThrow(t);
            }
        }

        return null;
    }

    protected void evictFromNativeCache(Object key) {
        cache.evict(key);
    }

    /**
     * Even when this skips the native call, evict still removes the key locally and publishes its
     * invalidation.
     */
    protected void evictInternal(Object key) {
        long currentTime = System.currentTimeMillis();
        if (disabledUntilBecauseOfError > currentTime) {
            return;
        }

        try {
            evictFromNativeCache(key);
        } catch (Throwable t) {
            if (onCacheError(t)) {
                ExceptionUtils.sneakyThrow(t);
            }
        }
    }

    protected void clearFromNativeCache() {
        cache.clear();
    }

    /**
     * Even when this skips the native call, clear still empties the local cache and publishes a
     * keyless invalidation.
     */
    protected void clearInternal() {
        long currentTime = System.currentTimeMillis();
        if (disabledUntilBecauseOfError > currentTime) {
            return;
        }

        try {
            clearFromNativeCache();
        } catch (Throwable t) {
            if (onCacheError(t)) {
                ExceptionUtils.sneakyThrow(t);
            }
        }
    }

    // Returns whether the error should be rethrown; once the error budget is used up,
    // the native cache is bypassed for a while and errors are swallowed.
    protected boolean onCacheError(Throwable t) {
        // Example with the defaults: ten errors in quick succession use up all tokens and each is
        // rethrown. The eleventh finds none, sets the deadline to now plus five minutes and is
        // swallowed.
        if (!errorBucket.tryConsume(1)) {
            disabledUntilBecauseOfError = System.currentTimeMillis() + disableTimeOnErrors;
            return false;
        }
        return true;
    }

    /**
     * Empty hook, run after a public operation has logged a failure, for subclasses to override.
     */
    protected void onCacheOperationFail(Throwable t) {
    }

    /**
     * Reads the local cache first, then the native cache, and copies a native hit into the local
     * cache; a native miss is not stored locally. Errors on the native path are counted, logged
     * and turned into a null result. The outer finally records the get count and duration on every
     * path.
     */
    @Override
    public ValueWrapper get(Object key) {
        CacheExecutionInfoGroup cacheExecutionInfoGroup = getCacheExecutionInfoGroup();
        long startTime = System.nanoTime();

        boolean useLocalCache = localCache != null && !isLocalCacheDisabled();

        try {
            if (useLocalCache) {
                Object value = localCache.get(key);
                // A cached null is a NullValue, not null, so it counts as a hit here and returns a
                // wrapper holding null.
                if (value != null) {
                    cacheExecutionInfoGroup.increaseHitCount();
                    cacheExecutionInfoGroup.increaseLocalHitCount();
                    return new SimpleValueWrapper(fromStoreValue(value));
                }
                cacheExecutionInfoGroup.increaseLocalMissCount();
            }

            // The ownId from tryOwn goes to putIfAvailable and releaseIfOwned for the same key. -1
            // marks no ownership when the local cache is not used, and it is then never passed to
            // the local cache.
            long ownId = useLocalCache ? localCache.tryOwn(key) : -1;
            try {
                ValueWrapper valueWrapper = getInternal(key);
                if (valueWrapper != null) {
                    // The native value is rewrapped so that a stored NullValue reaches the caller
                    // as null.
                    valueWrapper = new SimpleValueWrapper(fromStoreValue(valueWrapper.get()));
                }

                if (useLocalCache && valueWrapper != null) {
                    localCache.putIfAvailable(ownId, key, toStoreValue(valueWrapper.get()));
                }

                if (valueWrapper != null) {
                    cacheExecutionInfoGroup.increaseHitCount();
                } else {
                    cacheExecutionInfoGroup.increaseMissCount();
                }

                return valueWrapper;
            } catch (Throwable e) {
                cacheExecutionInfoGroup.increaseErrorCount();
                logger.error(String.format("Error occurred while getting item with key=%s from cache '%s'", key, getName()), e);
                onCacheOperationFail(e);
            } finally {
                // Released on every path out of the inner try, including errors, so the key does
                // not stay owned.
                if (useLocalCache) {
                    localCache.releaseIfOwned(ownId, key);
                }
            }
        } finally {
            cacheExecutionInfoGroup.increaseGetCount();
            cacheExecutionInfoGroup.increaseGetDuration(System.nanoTime() - startTime);
        }

        return null;
    }

    /**
     * Same flow as get(Object), but returns the bare value. Unlike get(Object), a native miss is
     * also handed to the local cache as NullValue, so later calls on this instance may get a
     * cached null without asking the native cache.
     */
    @Override
    public <T> T get(Object key, Class<T> type) {
        CacheExecutionInfoGroup cacheExecutionInfoGroup = getCacheExecutionInfoGroup();
        long startTime = System.nanoTime();

        boolean useLocalCache = localCache != null && !isLocalCacheDisabled();

        try {
            if (useLocalCache) {
                // The cast is unchecked. Through erasure a stored NullValue passes it, and
                // fromStoreValue turns it into null.
                T value = (T) localCache.get(key);
                if (value != null) {
                    cacheExecutionInfoGroup.increaseHitCount();
                    cacheExecutionInfoGroup.increaseLocalHitCount();
                    return fromStoreValue(value);
                }
                cacheExecutionInfoGroup.increaseLocalMissCount();
            }

            long ownId = useLocalCache ? localCache.tryOwn(key) : -1;
            try {
                T value = getInternal(key, type);
                value = fromStoreValue(value);

                if (useLocalCache) {
                    localCache.putIfAvailable(ownId, key, toStoreValue(value));
                }

                if (value != null) {
                    cacheExecutionInfoGroup.increaseHitCount();
                } else {
                    cacheExecutionInfoGroup.increaseMissCount();
                }

                return value;
            } catch (Throwable e) {
                cacheExecutionInfoGroup.increaseErrorCount();
                logger.error(String.format("Error occurred while getting item with key=%s, type=%s from cache '%s'", key, type.getName(), getName()), e);
                onCacheOperationFail(e);
            } finally {
                if (useLocalCache) {
                    localCache.releaseIfOwned(ownId, key);
                }
            }
        } finally {
            cacheExecutionInfoGroup.increaseGetCount();
            cacheExecutionInfoGroup.increaseGetDuration(System.nanoTime() - startTime);
        }

        return null;
    }

    /**
     * Like get(Object, Class), but a native miss is filled by valueLoader, through the native
     * cache or directly while bypassed. A ValueRetrievalException from the loader reaches the
     * caller instead of becoming null, and the finally still releases the local ownership.
     */
    @Override
    public <T> T get(Object key, Callable<T> valueLoader) {
        CacheExecutionInfoGroup cacheExecutionInfoGroup = getCacheExecutionInfoGroup();
        long startTime = System.nanoTime();

        boolean useLocalCache = localCache != null && !isLocalCacheDisabled();

        try {
            if (useLocalCache) {
                T value = (T) localCache.get(key);
                if (value != null) {
                    cacheExecutionInfoGroup.increaseHitCount();
                    cacheExecutionInfoGroup.increaseLocalHitCount();
                    return fromStoreValue(value);
                }
                cacheExecutionInfoGroup.increaseLocalMissCount();
            }

            long ownId = useLocalCache ? localCache.tryOwn(key) : -1;
            try {
                T value = getInternal(key, valueLoader);
                value = fromStoreValue(value);

                if (useLocalCache) {
                    localCache.putIfAvailable(ownId, key, toStoreValue(value));
                }

                if (value != null) {
                    cacheExecutionInfoGroup.increaseHitCount();
                } else {
                    cacheExecutionInfoGroup.increaseMissCount();
                }

                return value;
            } catch (ValueRetrievalException e) {
                throw e;
            } catch (Throwable e) {
                cacheExecutionInfoGroup.increaseErrorCount();
                logger.error(String.format("Error occurred while getting item with key=%s, valueLoader=%s from cache '%s'", key, valueLoader.toString(), getName()), e);
                onCacheOperationFail(e);
            } finally {
                if (useLocalCache) {
                    localCache.releaseIfOwned(ownId, key);
                }
            }
        } finally {
            cacheExecutionInfoGroup.increaseGetCount();
            cacheExecutionInfoGroup.increaseGetDuration(System.nanoTime() - startTime);
        }

        return null;
    }

    /**
     * Writes to the native cache first, then to the local cache, then publishes the key so that
     * other instances drop their copy. The invalidation goes out even when this instance has no
     * local cache.
     */
    @Override
    public void put(Object key, Object value) {
        CacheExecutionInfoGroup cacheExecutionInfoGroup = getCacheExecutionInfoGroup();
        long startTime = System.nanoTime();

        boolean useLocalCache = localCache != null && !isLocalCacheDisabled();

        try {
            long ownId = useLocalCache ? localCache.tryOwn(key) : -1;
            try {
                putInternal(key, value);

                if (useLocalCache) {
                    // A null value is stored locally as NullValue, so a later get on this instance
                    // returns a hit holding null.
                    localCache.putIfAvailable(ownId, key, toStoreValue(value));
                }

                // Other instances drop their local copy of this key. While the native cache is
                // bypassed, nothing goes to Redis.
                if (disabledUntilBecauseOfError <= System.currentTimeMillis()) {
                    invalidationTopic.publish(new InvalidationEvent(id, key));
                }
            } catch (Throwable e) {
                cacheExecutionInfoGroup.increaseErrorCount();
                logger.error(String.format("Error occurred while putting item with key=%s, value=%s into cache '%s'", key, Objects.toString(value), getName()), e);
                onCacheOperationFail(e);
            } finally {
                if (useLocalCache) {
                    localCache.releaseIfOwned(ownId, key);
                }
            }
        } finally {
            cacheExecutionInfoGroup.increasePutCount();
            cacheExecutionInfoGroup.increasePutDuration(System.nanoTime() - startTime);
        }
    }

    /**
     * A non-null result is the existing value, and then neither the local cache nor other
     * instances are touched. Only a null result writes locally and, unless bypassed, publishes.
     */
    @Override
    public ValueWrapper putIfAbsent(Object key, Object value) {
        CacheExecutionInfoGroup cacheExecutionInfoGroup = getCacheExecutionInfoGroup();
        long startTime = System.nanoTime();

        boolean useLocalCache = localCache != null && !isLocalCacheDisabled();

        try {
            long ownId = useLocalCache ? localCache.tryOwn(key) : -1;
            try {
                ValueWrapper valueWrapper = putIfAbsentInternal(key, value);

                // While the native cache is bypassed the result is also null, so the value still
                // goes into the local cache.
                if (useLocalCache && valueWrapper == null) {
                    localCache.putIfAvailable(ownId, key, toStoreValue(value));
                }

                // Other instances drop their local copy of this key, such as a cached null. While
                // the native cache is bypassed, nothing goes to Redis.
                if (valueWrapper == null && disabledUntilBecauseOfError <= System.currentTimeMillis()) {
                    invalidationTopic.publish(new InvalidationEvent(id, key));
                }

                return valueWrapper;
            } catch (Throwable e) {
                cacheExecutionInfoGroup.increaseErrorCount();
                logger.error(String.format("Error occurred while putting if absent item with key=%s, value=%s into cache '%s'", key, Objects.toString(value), getName()), e);
                onCacheOperationFail(e);
            } finally {
                if (useLocalCache) {
                    localCache.releaseIfOwned(ownId, key);
                }
            }
        } finally {
            cacheExecutionInfoGroup.increasePutCount();
            cacheExecutionInfoGroup.increasePutDuration(System.nanoTime() - startTime);
        }

        return null;
    }

    /**
     * Unlike put, the invalidation is published even while the native cache is bypassed, so other
     * instances drop the key either way.
     */
    @Override
    public void evict(Object key) {
        CacheExecutionInfoGroup cacheExecutionInfoGroup = getCacheExecutionInfoGroup();
        long startTime = System.nanoTime();

        boolean useLocalCache = localCache != null && !isLocalCacheDisabled();

        try {
            long ownId = useLocalCache ? localCache.tryOwn(key) : -1;
            try {
                evictInternal(key);

                if (useLocalCache) {
                    localCache.remove(key);
                }

                invalidationTopic.publish(new InvalidationEvent(id, key));
            } catch (Throwable e) {
                cacheExecutionInfoGroup.increaseErrorCount();
                logger.error(String.format("Error occurred while evicting item with key=%s from cache '%s'", key, getName()), e);
                onCacheOperationFail(e);
            } finally {
                if (useLocalCache) {
                    localCache.releaseIfOwned(ownId, key);
                }
            }
        } finally {
            cacheExecutionInfoGroup.increaseEvictCount();
            cacheExecutionInfoGroup.increaseEvictDuration(System.nanoTime() - startTime);
        }
    }

    /**
     * Owns all local keys for the whole clear and releases them in finally. Unlike the other
     * operations it records no metrics, and it publishes its keyless event even while the native
     * cache is bypassed.
     */
    @Override
    public void clear() {
        boolean useLocalCache = localCache != null && !isLocalCacheDisabled();

        if (useLocalCache) {
            localCache.ownAll();
        }

        try {
            clearInternal();

            if (useLocalCache) {
                localCache.clear();
            }

            // An event without a key tells the other instances to clear their whole local cache
            invalidationTopic.publish(new InvalidationEvent(id, null));
        } catch (Throwable e) {
            logger.error(String.format("Error occurred while clearing cache '%s'", getName()), e);
            onCacheOperationFail(e);
        } finally {
            if (useLocalCache) {
                localCache.releaseAll();
            }
        }
    }

}
