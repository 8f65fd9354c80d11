/*
 * Turns a CacheExecutionInfoGroup into a flat map of metric names to numbers for the cache
 * monitoring group. Counts and durations are reported for each of get, put and evict, followed by
 * an overall count and duration across those three, then error, hit and miss counts. Durations are
 * converted from nanoseconds to whole milliseconds.
 */
package io.ixmevo.swark.cache.spring.monitoring;

import io.ixmevo.swark.monitoring.ExecutionInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class CacheExecutionInfoProvider implements ExecutionInfoProvider<CacheExecutionInfoGroup> {

    /**
     * Divisor that turns nanosecond sums into milliseconds; integer division drops the remainder.
     */
    private static final int NANOSECONDS_IN_MILLISECONDS = 1000000;

    @Override
    public String getGroupName() {
        return CacheExecutionInfoGroup.GROUP_NAME;
    }

    /**
     * Each call returns a fresh group with all counters at zero.
     */
    @Override
    public CacheExecutionInfoGroup createInfoGroup() {
        return new CacheExecutionInfoGroup();
    }

    @Override
    public Map<String, Object> toInfo(CacheExecutionInfoGroup cacheExecutionInfoGroup) {
        // Every counter is read separately, so under concurrent updates the values may come from
        // slightly different moments, and an average can mix them.
        Map<String, Object> executionInfo = new HashMap<>();
        executionInfo.put("get.count", cacheExecutionInfoGroup.getCount.intValue());
        executionInfo.put("get.duration.total",
                cacheExecutionInfoGroup.getDuration.longValue() / NANOSECONDS_IN_MILLISECONDS);
        // The zero check avoids dividing by zero. Totals are truncated to milliseconds before
        // dividing, so 2,500,000 ns over 2 gets reports a 2 ms total and a 1 ms average, not 1.25.
        executionInfo.put("get.duration.avg", cacheExecutionInfoGroup.getCount.intValue() == 0 ? 0L
                : (cacheExecutionInfoGroup.getDuration.longValue() / NANOSECONDS_IN_MILLISECONDS)
                / cacheExecutionInfoGroup.getCount.intValue());

        executionInfo.put("put.count", cacheExecutionInfoGroup.putCount.intValue());
        executionInfo.put("put.duration.total",
                cacheExecutionInfoGroup.putDuration.longValue() / NANOSECONDS_IN_MILLISECONDS);
        executionInfo.put("put.duration.avg", cacheExecutionInfoGroup.putCount.intValue() == 0 ? 0L
                : (cacheExecutionInfoGroup.putDuration.longValue() / NANOSECONDS_IN_MILLISECONDS)
                / cacheExecutionInfoGroup.putCount.intValue());

        executionInfo.put("evict.count", cacheExecutionInfoGroup.evictCount.intValue());
        executionInfo.put("evict.duration.total",
                cacheExecutionInfoGroup.evictDuration.longValue() / NANOSECONDS_IN_MILLISECONDS);
        executionInfo.put("evict.duration.avg", cacheExecutionInfoGroup.evictCount.intValue() == 0 ? 0L
                : (cacheExecutionInfoGroup.evictDuration.longValue() / NANOSECONDS_IN_MILLISECONDS)
                / cacheExecutionInfoGroup.evictCount.intValue());

        executionInfo.put("error.count", cacheExecutionInfoGroup.errorCount.intValue());

        // The overall count covers only gets, puts and evictions; errors, hits and misses are left
        // out.
        executionInfo.put("count", cacheExecutionInfoGroup.getCount.intValue() +
                cacheExecutionInfoGroup.putCount.intValue() +
                cacheExecutionInfoGroup.evictCount.intValue());
        executionInfo.put("duration.total",
                (cacheExecutionInfoGroup.getDuration.longValue() +
                        cacheExecutionInfoGroup.putDuration.longValue() +
                        cacheExecutionInfoGroup.evictDuration.longValue()) /
                        NANOSECONDS_IN_MILLISECONDS
        );
        // Uses the same truncate-then-divide order as the per-operation averages, so 3 ms in total
        // across 4 operations reports 0.
        executionInfo.put("duration.avg",
                (cacheExecutionInfoGroup.getCount.intValue() +
                        cacheExecutionInfoGroup.putCount.intValue() +
                        cacheExecutionInfoGroup.evictCount.intValue() == 0) ? 0L :
                        ((cacheExecutionInfoGroup.getDuration.longValue() +
                                cacheExecutionInfoGroup.putDuration.longValue() +
                                cacheExecutionInfoGroup.evictDuration.longValue()) /
                                NANOSECONDS_IN_MILLISECONDS) /
                        (cacheExecutionInfoGroup.getCount.intValue() +
                                cacheExecutionInfoGroup.putCount.intValue() +
                                cacheExecutionInfoGroup.evictCount.intValue())
        );

        // Hit and miss counts are passed through exactly as recorded.
        executionInfo.put("hit.count", cacheExecutionInfoGroup.hitCount.intValue());
        executionInfo.put("miss.count", cacheExecutionInfoGroup.missCount.intValue());
        executionInfo.put("local.hit.count", cacheExecutionInfoGroup.localHitCount.intValue());
        executionInfo.put("local.miss.count", cacheExecutionInfoGroup.localMissCount.intValue());
        return executionInfo;
    }

}
