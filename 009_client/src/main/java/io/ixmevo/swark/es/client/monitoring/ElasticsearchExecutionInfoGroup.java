/*
 * Keeps a running tally of Elasticsearch HTTP calls for one execution: a count and a summed
 * nanosecond duration for each of GET, POST, PUT and DELETE, an error count, and the most recent
 * failed request. The interceptor adds to these as responses arrive, and the provider reads the
 * package-private fields directly to build its report, so the fields must stay visible within the
 * package. Atomic counters let concurrent requests update one group without locking.
 */
package io.ixmevo.swark.es.client.monitoring;

import io.ixmevo.swark.monitoring.ExecutionInfoGroup;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class ElasticsearchExecutionInfoGroup implements ExecutionInfoGroup {

    public static final String GROUP_NAME = "es";

    /**
     * Counters and durations are only ever added to, and nothing here resets them, so they
     * accumulate for the whole life of the group.
     */
    AtomicInteger getCount = new AtomicInteger(0);
    AtomicInteger postCount = new AtomicInteger(0);
    AtomicInteger putCount = new AtomicInteger(0);
    AtomicInteger deleteCount = new AtomicInteger(0);
    AtomicInteger errorCount = new AtomicInteger(0);
    /**
     * Durations are summed in nanoseconds; the provider converts them to milliseconds only when
     * reporting.
     */
    AtomicLong getDuration = new AtomicLong(0);
    AtomicLong postDuration = new AtomicLong(0);
    AtomicLong putDuration = new AtomicLong(0);
    AtomicLong deleteDuration = new AtomicLong(0);

    /**
     * Volatile so a reader on another thread sees the latest value; each setError replaces the
     * previous error, so only the last failure is kept.
     */
    volatile ElasticsearchError error;

    public String getGroupName() {
        return GROUP_NAME;
    }

    public void increaseGetCount() {
        getCount.incrementAndGet();
    }

    public void increaseGetCount(int count) {
        getCount.addAndGet(count);
    }

    public void increasePostCount() {
        postCount.incrementAndGet();
    }

    public void increasePostCount(int count) {
        postCount.addAndGet(count);
    }

    public void increasePutCount() {
        putCount.incrementAndGet();
    }

    public void increasePutCount(int count) {
        putCount.addAndGet(count);
    }

    public void increaseDeleteCount() {
        deleteCount.incrementAndGet();
    }

    public void increaseDeleteCount(int count) {
        deleteCount.addAndGet(count);
    }

    public void increaseErrorCount() {
        errorCount.incrementAndGet();
    }

    public void increaseErrorCount(int count) {
        errorCount.addAndGet(count);
    }

    public void increaseGetDuration(long durationNanos) {
        getDuration.addAndGet(durationNanos);
    }

    public void increasePostDuration(long durationNanos) {
        postDuration.addAndGet(durationNanos);
    }

    public void increasePutDuration(long durationNanos) {
        putDuration.addAndGet(durationNanos);
    }

    public void increaseDeleteDuration(long durationNanos) {
        deleteDuration.addAndGet(durationNanos);
    }

    public void setError(String uri, String method, String requestBody) {
        error = new ElasticsearchError(uri, method, requestBody);
    }

    /**
     * Holds a failed request's details; requestBody may be null when no body was captured.
     */
    static class ElasticsearchError {

        final String uri;
        final String method;
        final String requestBody;

        ElasticsearchError(String uri, String method, String requestBody) {
            this.uri = uri;
            this.method = method;
            this.requestBody = requestBody;
        }

    }

}
