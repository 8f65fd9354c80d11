/*
 * Accumulates database statistics for one execution: counts of queries, updates and errors, plus
 * total query and update time in nanoseconds. The counters are atomic, so threads sharing one
 * group can add to it concurrently. The provider in this package reads the package-private fields
 * directly to build its report.
 */
package io.ixmevo.swark.jdbc.spring.monitoring;

import io.ixmevo.swark.monitoring.ExecutionInfoGroup;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DatabaseExecutionInfoGroup implements ExecutionInfoGroup {

    public static final String GROUP_NAME = "db";

    AtomicInteger queryCount = new AtomicInteger(0);
    AtomicInteger updateCount = new AtomicInteger(0);
    AtomicInteger errorCount = new AtomicInteger(0);

    /**
     * Durations are sums of System.nanoTime differences and stay in nanoseconds until the provider
     * converts them to milliseconds.
     */
    AtomicLong queryDuration = new AtomicLong(0);
    AtomicLong updateDuration = new AtomicLong(0);

    @Override
    public String getGroupName() {
        return GROUP_NAME;
    }

    public void increaseQueryCount() {
        queryCount.incrementAndGet();
    }

    public void increaseQueryCount(int count) {
        queryCount.addAndGet(count);
    }

    public void increaseUpdateCount() {
        updateCount.incrementAndGet();
    }

    public void increaseUpdateCount(int count) {
        updateCount.addAndGet(count);
    }

    public void increaseErrorCount() {
        errorCount.incrementAndGet();
    }

    public void increaseErrorCount(int count) {
        errorCount.addAndGet(count);
    }

    public void increaseQueryDuration(long durationNanos) {
        queryDuration.addAndGet(durationNanos);
    }

    public void increaseUpdateDuration(long durationNanos) {
        updateDuration.addAndGet(durationNanos);
    }

}
