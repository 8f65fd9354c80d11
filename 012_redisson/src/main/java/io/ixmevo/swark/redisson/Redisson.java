/*
 * Wraps a RedissonClient so that object names handed to it are rewritten as prefix + ":" + name
 * before they reach the wrapped client, which keeps those objects in their own key namespace. Most
 * getters pass the rewritten name straight to the delegate, with any codec or options unchanged,
 * while lifecycle, config and node methods forward without change. The inner classes wrap the
 * RBuckets, RKeys, RTransaction and RBatch objects the delegate returns. Because they are
 * non-static, they reach the enclosing instance's prefix through normalize and normalizeAll. The
 * prefix is set once at construction, so one instance applies the same rewrite for its whole life.
 */
package io.ixmevo.swark.redisson;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.redisson.api.BatchOptions;
import org.redisson.api.BatchResult;
import org.redisson.api.ClusterNodesGroup;
import org.redisson.api.ExecutorOptions;
import org.redisson.api.LocalCachedMapOptions;
import org.redisson.api.MapOptions;
import org.redisson.api.Node;
import org.redisson.api.NodesGroup;
import org.redisson.api.RAtomicDouble;
import org.redisson.api.RAtomicDoubleAsync;
import org.redisson.api.RAtomicLong;
import org.redisson.api.RAtomicLongAsync;
import org.redisson.api.RBatch;
import org.redisson.api.RBinaryStream;
import org.redisson.api.RBitSet;
import org.redisson.api.RBitSetAsync;
import org.redisson.api.RBlockingDeque;
import org.redisson.api.RBlockingDequeAsync;
import org.redisson.api.RBlockingQueue;
import org.redisson.api.RBlockingQueueAsync;
import org.redisson.api.RBloomFilter;
import org.redisson.api.RBoundedBlockingQueue;
import org.redisson.api.RBucket;
import org.redisson.api.RBucketAsync;
import org.redisson.api.RBuckets;
import org.redisson.api.RCountDownLatch;
import org.redisson.api.RDelayedQueue;
import org.redisson.api.RDeque;
import org.redisson.api.RDequeAsync;
import org.redisson.api.RDoubleAdder;
import org.redisson.api.RFuture;
import org.redisson.api.RGeo;
import org.redisson.api.RGeoAsync;
import org.redisson.api.RHyperLogLog;
import org.redisson.api.RHyperLogLogAsync;
import org.redisson.api.RKeys;
import org.redisson.api.RKeysAsync;
import org.redisson.api.RLexSortedSet;
import org.redisson.api.RLexSortedSetAsync;
import org.redisson.api.RList;
import org.redisson.api.RListAsync;
import org.redisson.api.RListMultimap;
import org.redisson.api.RListMultimapCache;
import org.redisson.api.RLiveObjectService;
import org.redisson.api.RLocalCachedMap;
import org.redisson.api.RLock;
import org.redisson.api.RLongAdder;
import org.redisson.api.RMap;
import org.redisson.api.RMapAsync;
import org.redisson.api.RMapCache;
import org.redisson.api.RMapCacheAsync;
import org.redisson.api.RMultimapAsync;
import org.redisson.api.RMultimapCacheAsync;
import org.redisson.api.RObject;
import org.redisson.api.RPatternTopic;
import org.redisson.api.RPermitExpirableSemaphore;
import org.redisson.api.RPriorityBlockingDeque;
import org.redisson.api.RPriorityBlockingQueue;
import org.redisson.api.RPriorityDeque;
import org.redisson.api.RPriorityQueue;
import org.redisson.api.RQueue;
import org.redisson.api.RQueueAsync;
import org.redisson.api.RRateLimiter;
import org.redisson.api.RReadWriteLock;
import org.redisson.api.RRemoteService;
import org.redisson.api.RRingBuffer;
import org.redisson.api.RScheduledExecutorService;
import org.redisson.api.RScoredSortedSet;
import org.redisson.api.RScoredSortedSetAsync;
import org.redisson.api.RScript;
import org.redisson.api.RScriptAsync;
import org.redisson.api.RSemaphore;
import org.redisson.api.RSet;
import org.redisson.api.RSetAsync;
import org.redisson.api.RSetCache;
import org.redisson.api.RSetCacheAsync;
import org.redisson.api.RSetMultimap;
import org.redisson.api.RSetMultimapCache;
import org.redisson.api.RSortedSet;
import org.redisson.api.RStream;
import org.redisson.api.RStreamAsync;
import org.redisson.api.RTopic;
import org.redisson.api.RTopicAsync;
import org.redisson.api.RTransaction;
import org.redisson.api.RType;
import org.redisson.api.RedissonClient;
import org.redisson.api.TransactionOptions;
import org.redisson.client.RedisException;
import org.redisson.client.codec.Codec;
import org.redisson.config.Config;

/**
 * Implements RedissonClient itself, so it can be handed to any code that expects a client while
 * that code's names get namespaced. Names must be passed in unprefixed: a name that already
 * carries the prefix is prefixed again, so "app:orders" becomes "app:app:orders".
 */
public class Redisson implements RedissonClient {

    /**
     * Joins prefix and name; with prefix "tenant1" the name "cart" is stored under "tenant1:cart".
     */
    public static final String PREFIX_SEPARATOR = ":";

    /**
     * The wrapped client that does all real work; each method of this class ends in a call on it
     * or on an object it returned.
     */
    private final RedissonClient redissonClient;
    /**
     * Either null, meaning names pass through unchanged, or a string that is not empty after
     * trimming. It is stored untrimmed, so a prefix of " app " yields keys like " app :cart".
     */
    private final String prefix;

    /**
     * redissonClient must be non-null: it is stored as given and every forwarding method
     * dereferences it.
     */
    public Redisson(RedissonClient redissonClient, String prefix) {
        this.redissonClient = redissonClient;
        // A blank prefix disables key prefixing
        this.prefix = (prefix == null || prefix.trim().length() == 0) ? null  : prefix;
    }

    /**
     * Gives the unwrapped delegate; names used through it are not prefixed, so code that mixes
     * both must add the prefix itself to reach the same objects.
     */
    public RedissonClient getRedissonClient(){
        return redissonClient;
    }

    /**
     * Rewrites a single name; with prefix "app", "orders" becomes "app:orders", and with no prefix
     * the name, even null, comes back as is. With a prefix, a null name becomes "app:null" through
     * Java string concatenation rather than failing. The result is not checked for an existing
     * prefix, so applying it twice nests the prefix.
     */
    protected String normalize(String name) {
        if (this.prefix == null) {
            return name;
        }
        return this.prefix + PREFIX_SEPARATOR + name;
    }

    /**
     * With no prefix it returns the caller's own array rather than a copy. With a prefix it builds
     * a new array of the same length, so ["a","b"] under "app" becomes ["app:a","app:b"] and an
     * empty array stays empty. A null array comes back as null without a prefix but throws
     * NullPointerException at names.length with one.
     */
    protected String[] normalizeAll(String... names) {
        if (this.prefix == null) {
            return names;
        }
        String[] normalizedNames = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            normalizedNames[i] = normalize(names[i]);
        }
        return normalizedNames;
    }

    /**
     * Unlike the array form, this always builds a fresh HashMap, even without a prefix, so the
     * input's iteration order is not kept and the caller's map is never modified. Values are
     * carried over by reference and keys are rewritten one by one. Since the same prefix is
     * prepended to each key, two distinct keys never collide: {"a":1,"b":2} becomes
     * {"app:a":1,"app:b":2}.
     */
    protected Map<String, ?> normalizeAll(Map<String, ?> map) {
        Map<String, Object> normalizedMap = new HashMap<>();
        for (Map.Entry<String, ?> entry : map.entrySet()) {
            normalizedMap.put(normalize(entry.getKey()), entry.getValue());
        }
        return normalizedMap;
    }

    /**
     * Every named getter below follows this shape: only the name is rewritten, while codec and
     * options arguments go to the delegate untouched. Asking twice for the same name therefore
     * reaches the same prefixed key.
     */
    @Override
    public <K, V> RStream<K, V> getStream(String name) {
        return redissonClient.getStream(normalize(name));
    }

    @Override
    public <K, V> RStream<K, V> getStream(String name, Codec codec) {
        return redissonClient.getStream(normalize(name), codec);
    }

    /**
     * The limiter is keyed by the prefixed name, so limiters with the same name under different
     * prefixes are separate keys with separate state.
     */
    @Override
    public RRateLimiter getRateLimiter(String name) {
        return redissonClient.getRateLimiter(normalize(name));
    }

    @Override
    public RBinaryStream getBinaryStream(String name) {
        return redissonClient.getBinaryStream(normalize(name));
    }

    @Override
    public <V> RGeo<V> getGeo(String name) {
        return redissonClient.getGeo(normalize(name));
    }

    @Override
    public <V> RGeo<V> getGeo(String name, Codec codec) {
        return redissonClient.getGeo(normalize(name), codec);
    }

    @Override
    public <V> RSetCache<V> getSetCache(String name) {
        return redissonClient.getSetCache(normalize(name));
    }

    @Override
    public <V> RSetCache<V> getSetCache(String name, Codec codec) {
        return redissonClient.getSetCache(normalize(name), codec);
    }

    /**
     * The getMapCache overloads keep the argument order of the RedissonClient interface; in each,
     * only the name changes.
     */
    @Override
    public <K, V> RMapCache<K, V> getMapCache(String name, Codec codec) {
        return redissonClient.getMapCache(normalize(name), codec);
    }

    @Override
    public <K, V> RMapCache<K, V> getMapCache(String name, Codec codec, MapOptions<K, V> options) {
        return redissonClient.getMapCache(normalize(name), codec, options);
    }

    @Override
    public <K, V> RMapCache<K, V> getMapCache(String name) {
        return redissonClient.getMapCache(normalize(name));
    }

    @Override
    public <K, V> RMapCache<K, V> getMapCache(String name, MapOptions<K, V> options) {
        return redissonClient.getMapCache(normalize(name), options);
    }

    @Override
    public <V> RBucket<V> getBucket(String name) {
        return redissonClient.getBucket(normalize(name));
    }

    @Override
    public <V> RBucket<V> getBucket(String name, Codec codec) {
        return redissonClient.getBucket(normalize(name), codec);
    }

    /**
     * Returns a RedissonBuckets wrapper instead of the delegate's RBuckets, because multi-bucket
     * calls take their names at call time rather than at lookup, so the wrapper must prefix each
     * one. Each call builds a new wrapper that keeps no state besides its delegate.
     */
    @Override
    public RBuckets getBuckets() {
        return new RedissonBuckets(redissonClient.getBuckets());
    }


    /**
     * Same wrapping as above; the codec goes to the delegate and the wrapper still prefixes names
     * at call time.
     */
    @Override
    public RBuckets getBuckets(Codec codec) {
        return new RedissonBuckets(redissonClient.getBuckets(codec));
    }

    @Override
    public <V> RHyperLogLog<V> getHyperLogLog(String name) {
        return redissonClient.getHyperLogLog(normalize(name));
    }

    @Override
    public <V> RHyperLogLog<V> getHyperLogLog(String name, Codec codec) {
        return redissonClient.getHyperLogLog(normalize(name), codec);
    }

    @Override
    public <V> RList<V> getList(String name) {
        return redissonClient.getList(normalize(name));
    }

    @Override
    public <V> RList<V> getList(String name, Codec codec) {
        return redissonClient.getList(normalize(name), codec);
    }


    @Override
    public <K, V> RListMultimap<K, V> getListMultimap(String name) {
        return redissonClient.getListMultimap(normalize(name));
    }

    @Override
    public <K, V> RListMultimap<K, V> getListMultimap(String name, Codec codec) {
        return redissonClient.getListMultimap(normalize(name), codec);
    }

    @Override
    public <K, V> RListMultimapCache<K, V> getListMultimapCache(String name) {
        return redissonClient.getListMultimapCache(normalize(name));
    }

    @Override
    public <K, V> RListMultimapCache<K, V> getListMultimapCache(String name, Codec codec) {
        return redissonClient.getListMultimapCache(normalize(name), codec);
    }

    @Override
    public <K, V> RLocalCachedMap<K, V> getLocalCachedMap(String name, LocalCachedMapOptions<K, V> options) {
        return redissonClient.getLocalCachedMap(normalize(name), options);
    }

    @Override
    public <K, V> RLocalCachedMap<K, V> getLocalCachedMap(String name, Codec codec, LocalCachedMapOptions<K, V> options) {
        return redissonClient.getLocalCachedMap(normalize(name), codec, options);
    }

    @Override
    public <K, V> RMap<K, V> getMap(String name) {
        return redissonClient.getMap(normalize(name));
    }

    @Override
    public <K, V> RMap<K, V> getMap(String name, MapOptions<K, V> options) {
        return redissonClient.getMap(normalize(name), options);
    }

    @Override
    public <K, V> RMap<K, V> getMap(String name, Codec codec) {
        return redissonClient.getMap(normalize(name), codec);
    }

    @Override
    public <K, V> RMap<K, V> getMap(String name, Codec codec, MapOptions<K, V> options) {
        return redissonClient.getMap(normalize(name), codec, options);
    }


    @Override
    public <K, V> RSetMultimap<K, V> getSetMultimap(String name) {
        return redissonClient.getSetMultimap(normalize(name));
    }

    @Override
    public <K, V> RSetMultimap<K, V> getSetMultimap(String name, Codec codec) {
        return redissonClient.getSetMultimap(normalize(name), codec);
    }

    @Override
    public <K, V> RSetMultimapCache<K, V> getSetMultimapCache(String name) {
        return redissonClient.getSetMultimapCache(normalize(name));
    }

    @Override
    public <K, V> RSetMultimapCache<K, V> getSetMultimapCache(String name, Codec codec) {
        return redissonClient.getSetMultimapCache(normalize(name), codec);
    }


    /**
     * Permits are counted on the prefixed key, so "jobs" under "app" and "jobs" under "other" are
     * separate semaphores.
     */
    @Override
    public RSemaphore getSemaphore(String name) {
        return redissonClient.getSemaphore(normalize(name));
    }


    @Override
    public RPermitExpirableSemaphore getPermitExpirableSemaphore(String name) {
        return redissonClient.getPermitExpirableSemaphore(normalize(name));
    }


    /**
     * "orders" under prefix "app" locks "app:orders", so two wrappers with different prefixes can
     * each hold a lock named "orders" at the same time.
     */
    @Override
    public RLock getLock(String name) {
        return redissonClient.getLock(normalize(name));
    }

    /**
     * The locks arrive as ready-made objects whose names were set when they were obtained, so
     * nothing is prefixed here. Locks got from this class's getLock already carry the prefix,
     * while locks from the raw delegate do not.
     */
    @Override
    public RLock getMultiLock(RLock... locks) {
        return redissonClient.getMultiLock(locks);
    }

    @Override
    public RLock getRedLock(RLock... locks) {
        // Same rule as getMultiLock: the given locks keep the names they were created with.
        return redissonClient.getRedLock(locks);
    }

    @Override
    public RLock getFairLock(String name) {
        return redissonClient.getFairLock(normalize(name));
    }

    /**
     * Both halves of the read-write lock hang off the one prefixed name passed to the delegate.
     */
    @Override
    public RReadWriteLock getReadWriteLock(String name) {
        return redissonClient.getReadWriteLock(normalize(name));
    }

    @Override
    public <V> RSet<V> getSet(String name) {
        return redissonClient.getSet(normalize(name));
    }

    @Override
    public <V> RSet<V> getSet(String name, Codec codec) {
        return redissonClient.getSet(normalize(name), codec);
    }

    @Override
    public <V> RSortedSet<V> getSortedSet(String name) {
        return redissonClient.getSortedSet(normalize(name));
    }

    @Override
    public <V> RSortedSet<V> getSortedSet(String name, Codec codec) {
        return redissonClient.getSortedSet(normalize(name), codec);
    }

    @Override
    public <V> RScoredSortedSet<V> getScoredSortedSet(String name) {
        return redissonClient.getScoredSortedSet(normalize(name));
    }

    @Override
    public <V> RScoredSortedSet<V> getScoredSortedSet(String name, Codec codec) {
        return redissonClient.getScoredSortedSet(normalize(name), codec);
    }

    @Override
    public RLexSortedSet getLexSortedSet(String name) {
        return redissonClient.getLexSortedSet(normalize(name));
    }

    @Override
    public RTopic getTopic(String name) {
        return redissonClient.getTopic(normalize(name));
    }

    @Override
    public RTopic getTopic(String name, Codec codec) {
        return redissonClient.getTopic(normalize(name), codec);
    }

    /**
     * The pattern itself is prefixed, so "news.*" becomes "app:news.*" and only channels under
     * this prefix match. Any glob characters inside the prefix are read as part of the pattern
     * too.
     */
    @Override
    public RPatternTopic getPatternTopic(String pattern) {
        return redissonClient.getPatternTopic(normalize(pattern));
    }

    @Override
    public RPatternTopic getPatternTopic(String pattern, Codec codec) {
        return redissonClient.getPatternTopic(normalize(pattern), codec);
    }

    @Override
    public <V> RQueue<V> getQueue(String name) {
        return redissonClient.getQueue(normalize(name));
    }

    /**
     * The destination queue is passed as an object whose name is already set; taking it from this
     * class's getQueue keeps it under the prefix.
     */
    @Override
    public <V> RDelayedQueue<V> getDelayedQueue(RQueue<V> destinationQueue) {
        return redissonClient.getDelayedQueue(destinationQueue);
    }

    @Override
    public <V> RQueue<V> getQueue(String name, Codec codec) {
        return redissonClient.getQueue(normalize(name), codec);
    }

    @Override
    public <V> RRingBuffer<V> getRingBuffer(String name) {
        return redissonClient.getRingBuffer(normalize(name));
    }

    @Override
    public <V> RRingBuffer<V> getRingBuffer(String name, Codec codec) {
        return redissonClient.getRingBuffer(normalize(name), codec);
    }

    @Override
    public <V> RPriorityQueue<V> getPriorityQueue(String name) {
        return redissonClient.getPriorityQueue(normalize(name));
    }

    @Override
    public <V> RPriorityQueue<V> getPriorityQueue(String name, Codec codec) {
        return redissonClient.getPriorityQueue(normalize(name), codec);
    }

    @Override
    public <V> RPriorityBlockingQueue<V> getPriorityBlockingQueue(String name) {
        return redissonClient.getPriorityBlockingQueue(normalize(name));
    }

    @Override
    public <V> RPriorityBlockingQueue<V> getPriorityBlockingQueue(String name, Codec codec) {
        return redissonClient.getPriorityBlockingQueue(normalize(name), codec);
    }

    @Override
    public <V> RPriorityBlockingDeque<V> getPriorityBlockingDeque(String name) {
        return redissonClient.getPriorityBlockingDeque(normalize(name));
    }

    @Override
    public <V> RPriorityBlockingDeque<V> getPriorityBlockingDeque(String name, Codec codec) {
        return redissonClient.getPriorityBlockingDeque(normalize(name), codec);
    }

    @Override
    public <V> RPriorityDeque<V> getPriorityDeque(String name) {
        return redissonClient.getPriorityDeque(normalize(name));
    }

    @Override
    public <V> RPriorityDeque<V> getPriorityDeque(String name, Codec codec) {
        return redissonClient.getPriorityDeque(normalize(name), codec);
    }

    @Override
    public <V> RBlockingQueue<V> getBlockingQueue(String name) {
        return redissonClient.getBlockingQueue(normalize(name));
    }

    @Override
    public <V> RBlockingQueue<V> getBlockingQueue(String name, Codec codec) {
        return redissonClient.getBlockingQueue(normalize(name), codec);
    }

    @Override
    public <V> RBoundedBlockingQueue<V> getBoundedBlockingQueue(String name) {
        return redissonClient.getBoundedBlockingQueue(normalize(name));
    }

    @Override
    public <V> RBoundedBlockingQueue<V> getBoundedBlockingQueue(String name, Codec codec) {
        return redissonClient.getBoundedBlockingQueue(normalize(name), codec);
    }

    @Override
    public <V> RDeque<V> getDeque(String name) {
        return redissonClient.getDeque(normalize(name));
    }

    @Override
    public <V> RDeque<V> getDeque(String name, Codec codec) {
        return redissonClient.getDeque(normalize(name), codec);
    }

    @Override
    public <V> RBlockingDeque<V> getBlockingDeque(String name) {
        return redissonClient.getBlockingDeque(normalize(name));
    }

    @Override
    public <V> RBlockingDeque<V> getBlockingDeque(String name, Codec codec) {
        return redissonClient.getBlockingDeque(normalize(name), codec);
    }

    @Override
    public RAtomicLong getAtomicLong(String name) {
        return redissonClient.getAtomicLong(normalize(name));
    }

    @Override
    public RAtomicDouble getAtomicDouble(String name) {
        return redissonClient.getAtomicDouble(normalize(name));
    }

    @Override
    public RLongAdder getLongAdder(String name) {
        return redissonClient.getLongAdder(normalize(name));
    }

    @Override
    public RDoubleAdder getDoubleAdder(String name) {
        return redissonClient.getDoubleAdder(normalize(name));
    }

    @Override
    public RCountDownLatch getCountDownLatch(String name) {
        return redissonClient.getCountDownLatch(normalize(name));
    }

    @Override
    public RBitSet getBitSet(String name) {
        return redissonClient.getBitSet(normalize(name));
    }

    @Override
    public <V> RBloomFilter<V> getBloomFilter(String name) {
        return redissonClient.getBloomFilter(normalize(name));
    }

    @Override
    public <V> RBloomFilter<V> getBloomFilter(String name, Codec codec) {
        return redissonClient.getBloomFilter(normalize(name), codec);
    }

    /**
     * The script object is not wrapped, so key names given to it when running scripts are sent
     * exactly as passed. They must carry the prefix if they are to match objects created through
     * this class.
     */
    @Override
    public RScript getScript() {
        return redissonClient.getScript();
    }

    @Override
    public RScript getScript(Codec codec) {
        return redissonClient.getScript(codec);
    }

    /**
     * The executor's name is prefixed; its options or codec, where given, pass through unchanged.
     */
    @Override
    public RScheduledExecutorService getExecutorService(String name) {
        return redissonClient.getExecutorService(normalize(name));
    }

    @Override
    public RScheduledExecutorService getExecutorService(String name, ExecutorOptions options) {
        return redissonClient.getExecutorService(normalize(name), options);
    }

    /**
     * In this overload the codec comes first, matching the interface, and the name is still the
     * argument that gets prefixed.
     */
    @Override
    public RScheduledExecutorService getExecutorService(Codec codec, String name) {
        return redissonClient.getExecutorService(codec, normalize(name));
    }

    @Override
    public RScheduledExecutorService getExecutorService(String name, Codec codec) {
        return redissonClient.getExecutorService(normalize(name), codec);
    }

    @Override
    public RScheduledExecutorService getExecutorService(String name, Codec codec, ExecutorOptions options) {
        return redissonClient.getExecutorService(normalize(name), codec, options);
    }

    /**
     * No name is supplied, so nothing is prefixed and this service is not scoped by the wrapper.
     */
    @Override
    public RRemoteService getRemoteService() {
        return redissonClient.getRemoteService();
    }

    @Override
    public RRemoteService getRemoteService(Codec codec) {
        return redissonClient.getRemoteService(codec);
    }

    /**
     * The named form prefixes the service name, so remote services of the same name under
     * different prefixes use different keys.
     */
    @Override
    public RRemoteService getRemoteService(String name) {
        return redissonClient.getRemoteService(normalize(name));
    }

    @Override
    public RRemoteService getRemoteService(String name, Codec codec) {
        return redissonClient.getRemoteService(normalize(name), codec);
    }

    /**
     * Wraps the delegate's transaction so that objects fetched from it get the prefix; the options
     * go through unchanged.
     */
    @Override
    public RTransaction createTransaction(TransactionOptions options) {
        return new RedissonTransaction(redissonClient.createTransaction(options));
    }

    /**
     * Wraps the batch so that names used while queuing commands get the prefix; BatchOptions go
     * through unchanged.
     */
    @Override
    public RBatch createBatch(BatchOptions options) {
        return new RedissonBatch(redissonClient.createBatch(options));
    }

    @Override
    public RBatch createBatch() {
        return new RedissonBatch(redissonClient.createBatch());
    }

    /**
     * Returns a RedissonKeys wrapper, so key operations that take names or patterns are prefixed.
     * Its methods without a name are not limited to the prefix.
     */
    @Override
    public RKeys getKeys() {
        return new RedissonKeys(redissonClient.getKeys());
    }

    /**
     * Not wrapped: the live object service goes straight to the delegate and gets no prefix.
     */
    @Override
    public RLiveObjectService getLiveObjectService() {
        return redissonClient.getLiveObjectService();
    }

    /**
     * Shuts down the delegate itself, which ends it for any other code or wrapper holding the same
     * client, whatever prefix they use.
     */
    @Override
    public void shutdown() {
        redissonClient.shutdown();
    }

    @Override
    public void shutdown(long quietPeriod, long timeout, TimeUnit unit) {
        redissonClient.shutdown(quietPeriod, timeout, unit);
    }

    /**
     * The prefix is not part of this config; it lives only in this wrapper's field.
     */
    @Override
    public Config getConfig() {
        return redissonClient.getConfig();
    }

    /**
     * Node groups describe the delegate's connections and are the same for every prefix.
     */
    @Override
    public NodesGroup<Node> getNodesGroup() {
        return redissonClient.getNodesGroup();
    }

    @Override
    public ClusterNodesGroup getClusterNodesGroup() {
        return redissonClient.getClusterNodesGroup();
    }

    @Override
    public boolean isShutdown() {
        return redissonClient.isShutdown();
    }

    @Override
    public boolean isShuttingDown() {
        return redissonClient.isShuttingDown();
    }

    /**
     * Forwards to the delegate, so all wrappers around one client report the same id.
     */
    @Override
    public String getId() {
        return redissonClient.getId();
    }

    /**
     * An inner, non-static class: each instance is tied to the Redisson that built it and uses
     * that instance's prefix. The constructor is private, so only code inside Redisson, such as
     * getBuckets here or in RedissonTransaction, can create one.
     */
    public class RedissonBuckets implements RBuckets {
        private final RBuckets rBuckets;

        private RedissonBuckets(RBuckets rBuckets) {
            this.rBuckets = rBuckets;
        }

        /**
         * Gives the unwrapped RBuckets; names passed to it are not prefixed.
         */
        public RBuckets getRBuckets(){
            return rBuckets;
        }

        /**
         * Names are prefixed before the lookup. The returned map is handed back as the delegate
         * builds it; this method does not strip the prefix from its keys.
         */
        @Override
        public <V> Map<String, V> get(String... names) {
            return rBuckets.get(normalizeAll(names));
        }

        /**
         * Passes a new map with prefixed keys; the boolean result comes straight from the
         * delegate.
         */
        @Override
        public boolean trySet(Map<String, ?> buckets) {
            return rBuckets.trySet(normalizeAll(buckets));
        }

        /**
         * The caller's map is not modified; a prefixed copy from normalizeAll is what gets
         * written.
         */
        @Override
        public void set(Map<String, ?> buckets) {
            rBuckets.set(normalizeAll(buckets));
        }

        /**
         * The count returned is the delegate's count for the prefixed names.
         */
        @Override
        public long delete(String... names) {
            return rBuckets.delete(normalizeAll(names));
        }

        /**
         * Names are rewritten on the calling thread before the future is created. With a prefix,
         * the delegate gets a new array, so changing the caller's array afterwards cannot change
         * the request.
         */
        @Override
        public <V> RFuture<Map<String, V>> getAsync(String... names) {
            return rBuckets.getAsync(normalizeAll(names));
        }

        @Override
        public RFuture<Boolean> trySetAsync(Map<String, ?> buckets) {
            return rBuckets.trySetAsync(normalizeAll(buckets));
        }

        @Override
        public RFuture<Void> setAsync(Map<String, ?> buckets) {
            return rBuckets.setAsync(normalizeAll(buckets));
        }

        @Override
        public RFuture<Long> deleteAsync(String... names) {
            return rBuckets.deleteAsync(normalizeAll(names));
        }
    }

    /**
     * Wraps RKeys: methods that take a name, key or pattern prefix it, while methods that act on
     * the whole database or take RObject values do not. Instances are built by getKeys here and by
     * RedissonBatch.getKeys.
     */
    public class RedissonKeys implements RKeys {

        private final RKeys rKeys;

        private RedissonKeys(RKeys rKeys) {
            this.rKeys = rKeys;
        }

        public RKeys getRKeys(){
            return rKeys;
        }

        /**
         * Only the key name is prefixed; the target database index is passed as given.
         */
        @Override
        public boolean move(String name, int database) {
            return rKeys.move(normalize(name), database);
        }

        /**
         * Only the name is prefixed; host, port, database and timeout go through unchanged, so the
         * key is addressed by its prefixed name.
         */
        @Override
        public void migrate(String name, String host, int port, int database, long timeout) {
            rKeys.migrate(normalize(name), host, port, database, timeout);
        }

        @Override
        public void copy(String name, String host, int port, int database, long timeout) {
            rKeys.copy(normalize(name), host, port, database, timeout);
        }

        /**
         * The time to live is set on the prefixed key.
         */
        @Override
        public boolean expire(String name, long timeToLive, TimeUnit timeUnit) {
            return rKeys.expire(normalize(name), timeToLive, timeUnit);
        }

        @Override
        public boolean expireAt(String name, long timestamp) {
            return rKeys.expireAt(normalize(name), timestamp);
        }

        @Override
        public boolean clearExpire(String name) {
            return rKeys.clearExpire(normalize(name));
        }

        /**
         * Both names are prefixed, so a rename cannot move a key out of the namespace: "old" to
         * "new" under "app" renames "app:old" to "app:new".
         */
        @Override
        public boolean renamenx(String name, String newName) {
            return rKeys.renamenx(normalize(name), normalize(newName));
        }

        @Override
        public void rename(String name, String newName) {
            rKeys.rename(normalize(name), normalize(newName));
        }

        /**
         * The remaining time is read for the prefixed key and returned as the delegate gives it.
         */
        @Override
        public long remainTimeToLive(String name) {
            return rKeys.remainTimeToLive(normalize(name));
        }

        /**
         * Each name in the array is prefixed through normalizeAll before the call.
         */
        @Override
        public long touch(String... names) {
            return rKeys.touch(normalizeAll(names));
        }

        @Override
        public long countExists(String... names) {
            return rKeys.countExists(normalizeAll(names));
        }

        @Override
        public RType getType(String key) {
            return rKeys.getType(normalize(key));
        }

        /**
         * The slot is computed from the prefixed key, so "cart" under "app" is hashed as
         * "app:cart" and can land in a different slot than the bare name would.
         */
        @Override
        public int getSlot(String key) {
            return rKeys.getSlot(normalize(key));
        }

        /**
         * The pattern is prefixed, so "user:*" becomes "app:user:*". Returned keys are the
         * delegate's and are not stripped; passing them back to methods of this class would prefix
         * them a second time.
         */
        @Override
        public Iterable<String> getKeysByPattern(String pattern) {
            return rKeys.getKeysByPattern(normalize(pattern));
        }

        @Override
        public Iterable<String> getKeysByPattern(String pattern, int count) {
            return rKeys.getKeysByPattern(normalize(pattern), count);
        }

        /**
         * No pattern is given, so this iterates keys whatever their prefix, including those of
         * other namespaces.
         */
        @Override
        public Iterable<String> getKeys() {
            return rKeys.getKeys();
        }

        @Override
        public Iterable<String> getKeys(int count) {
            return rKeys.getKeys(count);
        }

        /**
         * Stream form of the pattern search, with the same prefixing of the pattern and the same
         * unstripped results.
         */
        @Override
        public Stream<String> getKeysStreamByPattern(String pattern) {
            return rKeys.getKeysStreamByPattern(normalize(pattern));
        }

        @Override
        public Stream<String> getKeysStreamByPattern(String pattern, int count) {
            return rKeys.getKeysStreamByPattern(normalize(pattern), count);
        }

        /**
         * Not limited to the prefix, like getKeys.
         */
        @Override
        public Stream<String> getKeysStream() {
            return rKeys.getKeysStream();
        }

        public Stream<String> getKeysStream(int count) {
            return rKeys.getKeysStream(count);
        }

        /**
         * Forwarded with no pattern, so the key returned can belong to any namespace.
         */
        @Override
        public String randomKey() {
            return rKeys.randomKey();
        }

        /**
         * The pattern is prefixed; the collection comes back as the delegate built it.
         */
        @Override
        public Collection<String> findKeysByPattern(String pattern) {
            return rKeys.findKeysByPattern(normalize(pattern));
        }

        /**
         * Deletion is limited to the namespace through the pattern: "tmp*" under "app" deletes
         * keys matching "app:tmp*".
         */
        @Override
        public long deleteByPattern(String pattern) {
            return rKeys.deleteByPattern(normalize(pattern));
        }

        /**
         * RObject values carry their own names, which are passed on unchanged.
         */
        @Override
        public long delete(RObject... objects) {
            return rKeys.delete(objects);
        }

        /**
         * String keys, unlike RObject values above, are prefixed before deletion.
         */
        @Override
        public long delete(String... keys) {
            return rKeys.delete(normalizeAll(keys));
        }

        /**
         * Same prefixing as delete(String...); only the delegate call differs.
         */
        @Override
        public long unlink(String... keys) {
            return rKeys.unlink(normalizeAll(keys));
        }

        /**
         * Counts the whole database, not just keys under this prefix.
         */
        @Override
        public long count() {
            return rKeys.count();
        }

        /**
         * Clears the whole database, not only this namespace.
         */
        @Override
        public void flushdb() {
            rKeys.flushdb();
        }

        @Override
        public void flushdbParallel() {
            rKeys.flushdbParallel();
        }

        /**
         * Reaches every database of the server, beyond both this prefix and the current database.
         */
        @Override
        public void flushall() {
            rKeys.flushall();
        }

        @Override
        public void flushallParallel() {
            rKeys.flushallParallel();
        }

        /**
         * The async methods mirror their sync counterparts one for one: name arguments are
         * prefixed before the call, and other arguments and the returned future are untouched.
         */
        @Override
        public RFuture<Boolean> moveAsync(String name, int database) {
            return rKeys.moveAsync(normalize(name), database);
        }

        @Override
        public RFuture<Void> migrateAsync(String name, String host, int port, int database, long timeout) {
            return rKeys.migrateAsync(normalize(name), host, port, database, timeout);
        }

        @Override
        public RFuture<Void> copyAsync(String name, String host, int port, int database, long timeout) {
            return rKeys.copyAsync(normalize(name), host, port, database, timeout);
        }

        @Override
        public RFuture<Boolean> expireAsync(String name, long timeToLive, TimeUnit timeUnit) {
            return rKeys.expireAsync(normalize(name), timeToLive, timeUnit);
        }

        @Override
        public RFuture<Boolean> expireAtAsync(String name, long timestamp) {
            return rKeys.expireAtAsync(normalize(name), timestamp);
        }

        @Override
        public RFuture<Boolean> clearExpireAsync(String name) {
            return rKeys.clearExpireAsync(normalize(name));
        }

        /**
         * Both names are prefixed here as well, keeping the rename inside the namespace.
         */
        @Override
        public RFuture<Boolean> renamenxAsync(String name, String newName) {
            return rKeys.renamenxAsync(normalize(name), normalize(newName));
        }

        @Override
        public RFuture<Void> renameAsync(String name, String newName) {
            return rKeys.renameAsync(normalize(name), normalize(newName));
        }

        @Override
        public RFuture<Long> remainTimeToLiveAsync(String name) {
            return rKeys.remainTimeToLiveAsync(normalize(name));
        }

        @Override
        public RFuture<Long> touchAsync(String... names) {
            return rKeys.touchAsync(normalizeAll(names));
        }

        @Override
        public RFuture<Long> countExistsAsync(String... names) {
            return rKeys.countExistsAsync(normalizeAll(names));
        }

        @Override
        public RFuture<RType> getTypeAsync(String key) {
            return rKeys.getTypeAsync(normalize(key));
        }

        @Override
        public RFuture<Integer> getSlotAsync(String key) {
            return rKeys.getSlotAsync(normalize(key));
        }

        /**
         * Like randomKey, the key can come from any namespace.
         */
        @Override
        public RFuture<String> randomKeyAsync() {
            return rKeys.randomKeyAsync();
        }

        @Override
        public RFuture<Collection<String>> findKeysByPatternAsync(String pattern) {
            return rKeys.findKeysByPatternAsync(normalize(pattern));
        }

        @Override
        public RFuture<Long> deleteByPatternAsync(String pattern) {
            return rKeys.deleteByPatternAsync(normalize(pattern));
        }

        /**
         * RObject values keep their own names here as well.
         */
        @Override
        public RFuture<Long> deleteAsync(RObject... objects) {
            return rKeys.deleteAsync(objects);
        }

        @Override
        public RFuture<Long> deleteAsync(String... keys) {
            return rKeys.deleteAsync(normalizeAll(keys));
        }

        @Override
        public RFuture<Long> unlinkAsync(String... keys) {
            return rKeys.unlinkAsync(normalizeAll(keys));
        }

        /**
         * Counts the whole database, as count does.
         */
        @Override
        public RFuture<Long> countAsync() {
            return rKeys.countAsync();
        }

        /**
         * The async flushes clear keys of every prefix, just like their sync counterparts.
         */
        @Override
        public RFuture<Void> flushdbAsync() {
            return rKeys.flushdbAsync();
        }

        @Override
        public RFuture<Void> flushallAsync() {
            return rKeys.flushallAsync();
        }

        @Override
        public RFuture<Void> flushdbParallelAsync() {
            return rKeys.flushdbParallelAsync();
        }

        @Override
        public RFuture<Void> flushallParallelAsync() {
            return rKeys.flushallParallelAsync();
        }

    }

    /**
     * Wraps RTransaction so that objects fetched through the transaction get the prefix; commit
     * and rollback forward to the wrapped transaction. Built by createTransaction through its
     * private constructor.
     */
    public class RedissonTransaction implements RTransaction {

        private final RTransaction rTransaction;

        private RedissonTransaction(RTransaction rTransaction) {
            this.rTransaction = rTransaction;
        }

        /**
         * Gives the unwrapped transaction, through which names are not prefixed.
         */
        public RTransaction getRTransaction(){
            return rTransaction;
        }

        @Override
        public <V> RBucket<V> getBucket(String name) {
            return rTransaction.getBucket(normalize(name));
        }

        @Override
        public <V> RBucket<V> getBucket(String name, Codec codec) {
            return rTransaction.getBucket(normalize(name), codec);
        }

        /**
         * Buckets from the transaction are wrapped too, reusing RedissonBuckets so that multi-name
         * bucket calls inside the transaction are prefixed in the same way.
         */
        @Override
        public RBuckets getBuckets() {
            return new RedissonBuckets(rTransaction.getBuckets());
        }

        @Override
        public RBuckets getBuckets(Codec codec) {
            return new RedissonBuckets(rTransaction.getBuckets(codec));
        }

        @Override
        public <K, V> RMap<K, V> getMap(String name) {
            return rTransaction.getMap(normalize(name));
        }

        @Override
        public <K, V> RMap<K, V> getMap(String name, Codec codec) {
            return rTransaction.getMap(normalize(name), codec);
        }

        @Override
        public <V> RSet<V> getSet(String name) {
            return rTransaction.getSet(normalize(name));
        }

        @Override
        public <V> RSet<V> getSet(String name, Codec codec) {
            return rTransaction.getSet(normalize(name), codec);
        }

        @Override
        public <V> RSetCache<V> getSetCache(String name) {
            return rTransaction.getSetCache(normalize(name));
        }

        @Override
        public <V> RSetCache<V> getSetCache(String name, Codec codec) {
            return rTransaction.getSetCache(normalize(name), codec);
        }

        @Override
        public <K, V> RMapCache<K, V> getMapCache(String name) {
            return rTransaction.getMapCache(normalize(name));
        }

        @Override
        public <K, V> RMapCache<K, V> getMapCache(String name, Codec codec) {
            return rTransaction.getMapCache(normalize(name), codec);
        }

        /**
         * Takes an existing map whose name was set when it was obtained, so nothing is prefixed
         * here; a map got through this class's getLocalCachedMap already carries the prefix.
         */
        @Override
        public <K, V> RLocalCachedMap<K, V> getLocalCachedMap(RLocalCachedMap<K, V> localCachedMap) {
            return rTransaction.getLocalCachedMap(localCachedMap);
        }

        /**
         * Forwards directly; the wrapper holds nothing of its own that needs committing.
         */
        @Override
        public void commit() {
            rTransaction.commit();
        }

        @Override
        public RFuture<Void> commitAsync() {
            return rTransaction.commitAsync();
        }

        /**
         * Rollback also forwards directly.
         */
        @Override
        public void rollback() {
            rTransaction.rollback();
        }

        @Override
        public RFuture<Void> rollbackAsync() {
            return rTransaction.rollbackAsync();
        }
    }

    /**
     * Wraps RBatch so that queued commands use prefixed names. Execute and the option setters
     * forward to the wrapped batch, and the setters return this wrapper.
     */
    public class RedissonBatch implements RBatch {
        private final RBatch rBatch;

        private RedissonBatch(RBatch rBatch) {
            this.rBatch = rBatch;
        }

        /**
         * Gives the unwrapped batch; objects fetched from it are not prefixed.
         */
        public RBatch getRBatch(){
            return rBatch;
        }

        /**
         * Objects fetched here queue their commands on the wrapped batch under the prefixed name.
         */
        @Override
        public <K, V> RStreamAsync<K, V> getStream(String name) {
            return rBatch.getStream(normalize(name));
        }

        @Override
        public <K, V> RStreamAsync<K, V> getStream(String name, Codec codec) {
            return rBatch.getStream(normalize(name), codec);
        }

        @Override
        public <V> RGeoAsync<V> getGeo(String name) {
            return rBatch.getGeo(normalize(name));
        }

        @Override
        public <V> RGeoAsync<V> getGeo(String name, Codec codec) {
            return rBatch.getGeo(normalize(name), codec);
        }

        @Override
        public <K, V> RMultimapAsync<K, V> getSetMultimap(String name) {
            return rBatch.getSetMultimap(normalize(name));
        }

        @Override
        public <K, V> RMultimapAsync<K, V> getSetMultimap(String name, Codec codec) {
            return rBatch.getSetMultimap(normalize(name), codec);
        }

        @Override
        public <K, V> RMultimapCacheAsync<K, V> getSetMultimapCache(String name) {
            return rBatch.getSetMultimapCache(normalize(name));
        }

        @Override
        public <K, V> RMultimapCacheAsync<K, V> getSetMultimapCache(String name, Codec codec) {
            return rBatch.getSetMultimapCache(normalize(name), codec);
        }

        @Override
        public <V> RSetCacheAsync<V> getSetCache(String name) {
            return rBatch.getSetCache(normalize(name));
        }

        @Override
        public <V> RSetCacheAsync<V> getSetCache(String name, Codec codec) {
            return rBatch.getSetCache(normalize(name), codec);
        }

        @Override
        public <K, V> RMapCacheAsync<K, V> getMapCache(String name, Codec codec) {
            return rBatch.getMapCache(normalize(name), codec);
        }

        @Override
        public <K, V> RMapCacheAsync<K, V> getMapCache(String name) {
            return rBatch.getMapCache(normalize(name));
        }

        @Override
        public <V> RBucketAsync<V> getBucket(String name) {
            return rBatch.getBucket(normalize(name));
        }

        @Override
        public <V> RBucketAsync<V> getBucket(String name, Codec codec) {
            return rBatch.getBucket(normalize(name), codec);
        }

        @Override
        public <V> RHyperLogLogAsync<V> getHyperLogLog(String name) {
            return rBatch.getHyperLogLog(normalize(name));
        }

        @Override
        public <V> RHyperLogLogAsync<V> getHyperLogLog(String name, Codec codec) {
            return rBatch.getHyperLogLog(normalize(name), codec);
        }

        @Override
        public <V> RListAsync<V> getList(String name) {
            return rBatch.getList(normalize(name));
        }

        @Override
        public <V> RListAsync<V> getList(String name, Codec codec) {
            return rBatch.getList(normalize(name), codec);
        }

        @Override
        public <K, V> RMultimapAsync<K, V> getListMultimap(String name) {
            return rBatch.getListMultimap(normalize(name));
        }

        @Override
        public <K, V> RMultimapAsync<K, V> getListMultimap(String name, Codec codec) {
            return rBatch.getListMultimap(normalize(name), codec);
        }

        @Override
        public <K, V> RMultimapAsync<K, V> getListMultimapCache(String name) {
            return rBatch.getListMultimapCache(normalize(name));
        }

        @Override
        public <K, V> RMultimapAsync<K, V> getListMultimapCache(String name, Codec codec) {
            return rBatch.getListMultimapCache(normalize(name), codec);
        }

        @Override
        public <K, V> RMapAsync<K, V> getMap(String name) {
            return rBatch.getMap(normalize(name));
        }

        @Override
        public <K, V> RMapAsync<K, V> getMap(String name, Codec codec) {
            return rBatch.getMap(normalize(name), codec);
        }

        @Override
        public <V> RSetAsync<V> getSet(String name) {
            return rBatch.getSet(normalize(name));
        }

        @Override
        public <V> RSetAsync<V> getSet(String name, Codec codec) {
            return rBatch.getSet(normalize(name), codec);
        }

        @Override
        public RTopicAsync getTopic(String name) {
            return rBatch.getTopic(normalize(name));
        }

        @Override
        public RTopicAsync getTopic(String name, Codec codec) {
            return rBatch.getTopic(normalize(name), codec);
        }

        @Override
        public <V> RQueueAsync<V> getQueue(String name) {
            return rBatch.getQueue(normalize(name));
        }

        @Override
        public <V> RQueueAsync<V> getQueue(String name, Codec codec) {
            return rBatch.getQueue(normalize(name), codec);
        }

        @Override
        public <V> RBlockingQueueAsync<V> getBlockingQueue(String name) {
            return rBatch.getBlockingQueue(normalize(name));
        }

        @Override
        public <V> RBlockingQueueAsync<V> getBlockingQueue(String name, Codec codec) {
            return rBatch.getBlockingQueue(normalize(name), codec);
        }

        @Override
        public <V> RDequeAsync<V> getDeque(String name) {
            return rBatch.getDeque(normalize(name));
        }

        @Override
        public <V> RDequeAsync<V> getDeque(String name, Codec codec) {
            return rBatch.getDeque(normalize(name), codec);
        }

        @Override
        public <V> RBlockingDequeAsync<V> getBlockingDeque(String name) {
            return rBatch.getBlockingDeque(normalize(name));
        }

        @Override
        public <V> RBlockingDequeAsync<V> getBlockingDeque(String name, Codec codec) {
            return rBatch.getBlockingDeque(normalize(name), codec);
        }

        @Override
        public RAtomicLongAsync getAtomicLong(String name) {
            return rBatch.getAtomicLong(normalize(name));
        }

        @Override
        public RAtomicDoubleAsync getAtomicDouble(String name) {
            return rBatch.getAtomicDouble(normalize(name));
        }

        @Override
        public <V> RScoredSortedSetAsync<V> getScoredSortedSet(String name) {
            return rBatch.getScoredSortedSet(normalize(name));
        }

        @Override
        public <V> RScoredSortedSetAsync<V> getScoredSortedSet(String name, Codec codec) {
            return rBatch.getScoredSortedSet(normalize(name), codec);
        }

        @Override
        public RLexSortedSetAsync getLexSortedSet(String name) {
            return rBatch.getLexSortedSet(normalize(name));
        }

        @Override
        public RBitSetAsync getBitSet(String name) {
            return rBatch.getBitSet(normalize(name));
        }

        /**
         * The script object is not wrapped, so keys given to scripts in the batch must be prefixed
         * by the caller.
         */
        @Override
        public RScriptAsync getScript() {
            return rBatch.getScript();
        }

        @Override
        public RScript getScript(Codec codec) {
            return rBatch.getScript(codec);
        }

        /**
         * The delegate's RKeysAsync is cast to RKeys so it can go into RedissonKeys; if that
         * object does not implement RKeys, the cast throws ClassCastException on this call.
         * Callers see only the RKeysAsync type, so they reach the async methods, which prefix
         * names as elsewhere.
         */
        @Override
        public RKeysAsync getKeys() {
            return new RedissonKeys((RKeys) rBatch.getKeys());
        }

        /**
         * Runs the queued commands; the result comes back as the delegate gives it.
         */
        @Override
        public BatchResult<?> execute() throws RedisException {
            return rBatch.execute();
        }

        @Override
        public RFuture<BatchResult<?>> executeAsync() {
            return rBatch.executeAsync();
        }

        /**
         * Returns this wrapper rather than the delegate's return value, so a chain such as
         * createBatch().atomic().getMap("m") keeps going through the prefixing wrapper and reaches
         * "app:m".
         */
        @Override
        public RBatch atomic() {
            rBatch.atomic();
            return this;
        }

        @Override
        public RBatch skipResult() {
            rBatch.skipResult();
            return this;
        }

        /**
         * The arguments go through unchanged, and the wrapper is returned for chaining like the
         * other setters.
         */
        @Override
        public RBatch syncSlaves(int slaves, long timeout, TimeUnit unit) {
            rBatch.syncSlaves(slaves, timeout, unit);
            return this;
        }

        /**
         * The timeout is set on the wrapped batch, and the wrapper is returned.
         */
        @Override
        public RBatch timeout(long timeout, TimeUnit unit) {
            rBatch.timeout(timeout, unit);
            return this;
        }

        @Override
        public RBatch retryInterval(long retryInterval, TimeUnit unit) {
            rBatch.retryInterval(retryInterval, unit);
            return this;
        }

        /**
         * This setter follows the same rule: it changes the wrapped batch and returns the wrapper.
         */
        @Override
        public RBatch retryAttempts(int retryAttempts) {
            rBatch.retryAttempts(retryAttempts);
            return this;
        }
    }
}
