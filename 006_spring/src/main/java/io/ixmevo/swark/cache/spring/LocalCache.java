/*
 * Wraps a size-bounded Guava cache and adds per-slot bookkeeping so that a caller may store a
 * value only if nothing else touched the key's slot in the meantime. The expected order is tryOwn,
 * then putIfAvailable, then releaseIfOwned with the same token and key. ownAll and releaseAll
 * bracket work that affects every slot. Without a loader, entries expire ttl milliseconds after
 * they are written; with one, they are refreshed asynchronously instead.
 */
package io.ixmevo.swark.cache.spring;

import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.JdkFutureAdapters;
import com.google.common.util.concurrent.ListenableFuture;

import io.ixmevo.swark.redisson.NullValue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class LocalCache {

    private static final Logger LOGGER = LogManager.getLogger(LocalCache.class);

    private static final int SLOT_COUNT = 1024;
    private static final int SLOT_MASK = SLOT_COUNT - 1;

    /**
     * Each slot uses a stride of four longs starting at slot*4: offset 0 holds the owner token,
     * offset 1 the in-flight count, and offset 2 the completed count.
     */
    private final AtomicLongArray slotStates = new AtomicLongArray(
            4 * SLOT_COUNT
    );
    private final com.google.common.cache.Cache cache;

    LocalCache(Cache ownerCache, int maxSize, int ttl) {
        this(ownerCache, maxSize, ttl, null);
    }

    LocalCache(Cache ownerCache, int maxSize, int ttl, CacheLoader cacheLoader) {
        cache = createCache(ownerCache, maxSize, ttl, cacheLoader);
    }

    private static com.google.common.cache.Cache createCache(
            Cache ownerCache, int maxSize, int ttl, CacheLoader cacheLoader
    ) {
        CacheBuilder cacheBuilder = CacheBuilder.newBuilder().maximumSize(maxSize);
        if (cacheLoader != null) {
            cacheBuilder.refreshAfterWrite(ttl, TimeUnit.MILLISECONDS);
            return cacheBuilder.build(new com.google.common.cache.CacheLoader() {
                @Override
                public Object load(Object key) throws Exception {
                    // The owner's local cache is off while the load runs and is switched back on
                    // in finally, even when the loader throws.
                    ownerCache.disableLocalCache();
                    try {
                        Object value = cacheLoader.load(key);
                        // Guava rejects null from a loader, so an absent value is cached as a
                        // NullValue marker.
                        if (value == null) {
                            value = new NullValue();
                        }
                        return value;
                    } finally {
                        ownerCache.enableLocalCache();
                    }
                }
                @Override
                public ListenableFuture reload(final Object key, final Object oldValue) throws Exception {
                    CompletableFuture<Object> cf = CompletableFuture.supplyAsync(new Supplier<Object>() {
                        @Override
                        public Object get() {
                            ownerCache.disableLocalCache();
                            try {
                                LOGGER.debug("Loading key '{}' into cache '{}' ", key, ownerCache.getName());
                                Object value = cacheLoader.load(key);
                                if (value == null) {
                                    value = new NullValue();
                                }
                                return value;
                            } catch (Exception e) {
                                LOGGER.error(
                                        String.format("Error occurred while reloading item with key '%s' from local of cache '%s'",
                                                key, ownerCache.getName()),
                                        e
                                );
                                // On failure the old value is returned, so the stale entry stays
                                // in place instead of being dropped.
                                return oldValue;
                            } finally {
                                ownerCache.enableLocalCache();
                            }
                        }
                    });

                    return JdkFutureAdapters.listenInPoolThread(cf);
                }
            });
        } else {
            cacheBuilder.expireAfterWrite(ttl, TimeUnit.MILLISECONDS);
            return cacheBuilder.build();
        }
    }

    private int getSlot(Object key) {
        // Keeps the low ten bits of hashCode, so a hash of 1029 gives slot 5; distinct keys may
        // share a slot.
        return key.hashCode() & SLOT_MASK;
    }

    private int ownIdIndex(int slot) {
        return slot << 2;
    }

    private int activeCountIndex(int slot) {
        return (slot << 2) + 1;
    }

    private int completedCountIndex(int slot) {
        return (slot << 2) + 2;
    }

    /**
     * Returns the slot's completed count as a token if this call swaps the owner field from 0, and
     * -1 otherwise. The in-flight count rises either way, so every call needs a matching
     * releaseIfOwned.
     */
    long tryOwn(Object key) {
        long ownId = -1;
        int slot = getSlot(key);
        long currentCompleted = slotStates.get(completedCountIndex(slot));
        if (slotStates.compareAndSet(ownIdIndex(slot), 0L, currentCompleted)) {
            ownId = currentCompleted;
        }
        slotStates.incrementAndGet(activeCountIndex(slot));

        return ownId;
    }

    /**
     * Raises the in-flight count of every slot, so putIfAvailable fails everywhere until
     * releaseAll is called.
     */
    void ownAll() {
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            slotStates.incrementAndGet(activeCountIndex(slot));
        }
    }

    /**
     * Bumping the completed count invalidates any token issued earlier for this slot. The owner
     * field is cleared only for a caller that held a token.
     */
    void releaseIfOwned(long ownId, Object key) {
        int slot = getSlot(key);
        slotStates.incrementAndGet(completedCountIndex(slot));
        slotStates.decrementAndGet(activeCountIndex(slot));
        if (ownId >= 0) {
            slotStates.set(ownIdIndex(slot), 0L);
        }
    }

    void releaseAll() {
        for (int slot = 0; slot < SLOT_COUNT; slot++) {
            slotStates.incrementAndGet(completedCountIndex(slot));
            slotStates.decrementAndGet(activeCountIndex(slot));
        }
    }

    /**
     * Stores only with a valid token, when this is the slot's sole in-flight operation and no
     * release has happened since the token was taken. For example, completed is 5, tryOwn returns
     * 5 and active becomes 1; a second tryOwn makes active 2, or a release makes completed 6, and
     * either one refuses the put.
     */
    boolean putIfAvailable(long ownId, Object key, Object value) {
        if (ownId >= 0) {
            int slot = getSlot(key);
            long activeCount = slotStates.get(activeCountIndex(slot));
            long currentCompleted = slotStates.get(completedCountIndex(slot));
            if (activeCount == 1 && currentCompleted == ownId) {
                put(key, value);
                return true;
            }
        }

        return false;
    }

    /**
     * Never invokes the loader: null means the key is absent, and a NullValue means the loader
     * found nothing.
     */
    Object get(Object key) {
        return cache.getIfPresent(key);
    }

    void put(Object key, Object value) {
        cache.put(key, value);
    }

    void remove(Object key) {
        cache.invalidate(key);
    }

    void clear() {
        cache.invalidateAll();
    }

}
