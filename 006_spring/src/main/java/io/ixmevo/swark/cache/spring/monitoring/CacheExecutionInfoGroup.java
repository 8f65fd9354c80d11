/*
 * Collects cache metrics for the monitoring group named cache: operation counts and summed
 * durations for get, put and evict, an error count, and hit and miss counts, with the local
 * layer's hits and misses kept separately. Every counter is atomic, so concurrent callers may
 * update it without locking, and each count has both a one-step and a bulk variant.
 * CacheExecutionInfoProvider, in the same package, reads the package-private fields directly to
 * build its report.
 */
package io.ixmevo.swark.cache.spring.monitoring;

import io.ixmevo.swark.monitoring.ExecutionInfoGroup;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class CacheExecutionInfoGroup implements ExecutionInfoGroup {

    public static final String GROUP_NAME = "cache";

    /**
     * Package-private so that CacheExecutionInfoProvider can read them; the counters start at 0
     * and nothing here resets them.
     */
    AtomicInteger getCount = new AtomicInteger(0);
    AtomicInteger putCount = new AtomicInteger(0);
    AtomicInteger evictCount = new AtomicInteger(0);
    AtomicInteger errorCount = new AtomicInteger(0);

    /**
     * Sums in nanoseconds, as passed to the increase...Duration methods; the provider converts
     * them to milliseconds.
     */
    AtomicLong getDuration = new AtomicLong(0L);
    AtomicLong putDuration = new AtomicLong(0L);
    AtomicLong evictDuration = new AtomicLong(0L);

    /**
     * Hit and miss counts are not included in the provider's aggregate count.
     */
    AtomicInteger hitCount = new AtomicInteger(0);
    AtomicInteger missCount = new AtomicInteger(0);
    AtomicInteger localHitCount = new AtomicInteger(0);
    AtomicInteger localMissCount = new AtomicInteger(0);

    @Override
    public String getGroupName() {
        return GROUP_NAME;
    }

    public void increaseGetCount() {
        getCount.incrementAndGet();
    }

    public void increaseGetCount(int count) {
        getCount.addAndGet(count);
    }

    public void increasePutCount() {
        putCount.incrementAndGet();
    }

    public void increasePutCount(int count) {
        putCount.addAndGet(count);
    }

    public void increaseEvictCount() {
        evictCount.incrementAndGet();
    }

    public void increaseEvictCount(int count) {
        evictCount.addAndGet(count);
    }

    public void increaseErrorCount() {
        errorCount.incrementAndGet();
    }

    public void increaseErrorCount(int count) {
        errorCount.addAndGet(count);
    }

    /**
     * Adds a nanosecond figure without bumping any count, so callers must also call
     * increaseGetCount for the reported average to be right.
     */
    public void increaseGetDuration(long durationNanos) {
        getDuration.addAndGet(durationNanos);
    }

    public void increasePutDuration(long durationNanos) {
        putDuration.addAndGet(durationNanos);
    }

    public void increaseEvictDuration(long durationNanos) {
        evictDuration.addAndGet(durationNanos);
    }

    public void increaseHitCount() {
        hitCount.incrementAndGet();
    }

    public void increaseHitCount(int count) {
        hitCount.addAndGet(count);
    }

    public void increaseMissCount() {
        missCount.incrementAndGet();
    }

    public void increaseMissCount(int count) {
        missCount.addAndGet(count);
    }

    public void increaseLocalHitCount() {
        localHitCount.incrementAndGet();
    }

    public void increaseLocalHitCount(int count) {
        localHitCount.addAndGet(count);
    }

    public void increaseLocalMissCount() {
        localMissCount.incrementAndGet();
    }

    public void increaseLocalMissCount(int count) {
        localMissCount.addAndGet(count);
    }

}
