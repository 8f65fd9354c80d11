/*
 * Keeps running call counts, summed durations and error counts for each service and operation in a
 * two-level concurrent map, outer key service name and inner key operation name.
 * recordServiceOperation creates missing entries lazily and then bumps atomic counters without
 * holding a lock. AwsExecutionInfoProvider reads awsServiceInfoMap directly to build its report.
 */
package io.ixmevo.swark.aws.monitoring;

import io.ixmevo.swark.monitoring.ExecutionInfoGroup;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

@SuppressWarnings("unused")
public class AwsExecutionInfoGroup implements ExecutionInfoGroup {

    public static final String GROUP_NAME = "aws";

    /**
     * Package-private so the provider in this package can iterate it; entries are only ever added,
     * never removed.
     */
    final Map<String, Map<String, AwsServiceOperationInfo>> awsServiceInfoMap = new ConcurrentHashMap<>();

    public String getGroupName() {
        return GROUP_NAME;
    }

    /**
     * The provider divides duration by 1,000,000 when reporting milliseconds, so callers are
     * expected to pass nanoseconds.
     */
    public void recordServiceOperation(String serviceName, String operationName, long duration, boolean erroneous) {
        Map<String, AwsServiceOperationInfo> awsServiceOperationInfoMap = awsServiceInfoMap.get(serviceName);
        if (awsServiceOperationInfoMap == null) {
            // The lock is taken only the first time a service is seen; re-reading under it makes
            // two racing threads share one inner map rather than one replacing the other's map and
            // losing its counts.
            synchronized (awsServiceInfoMap) {
                // double-check
                awsServiceOperationInfoMap = awsServiceInfoMap.get(serviceName);
                if (awsServiceOperationInfoMap == null) {
                    awsServiceOperationInfoMap = new ConcurrentHashMap<>();
                    awsServiceInfoMap.put(serviceName, awsServiceOperationInfoMap);
                }
            }
        }

        AwsServiceOperationInfo awsServiceOperationInfo = awsServiceOperationInfoMap.get(operationName);
        if (awsServiceOperationInfo == null) {
            // Same pattern one level down, locking on the inner map so operations of different
            // services do not contend.
            synchronized (awsServiceOperationInfoMap) {
                // double-check
                awsServiceOperationInfo = awsServiceOperationInfoMap.get(operationName);
                if (awsServiceOperationInfo == null) {
                    awsServiceOperationInfo = new AwsServiceOperationInfo();
                    awsServiceOperationInfoMap.put(operationName, awsServiceOperationInfo);
                }
            }
        }

        // The three counters are updated separately, so a concurrent reader can see the count
        // already raised but the duration not yet added.
        awsServiceOperationInfo.count.incrementAndGet();
        awsServiceOperationInfo.duration.addAndGet(duration);
        if (erroneous) {
            awsServiceOperationInfo.errorCount.incrementAndGet();
        }
    }

    static class AwsServiceOperationInfo {
        private final AtomicInteger count = new AtomicInteger(0);
        private final AtomicLong duration = new AtomicLong(0);
        private final AtomicInteger errorCount = new AtomicInteger(0);

        int getCount() {
            return count.get();
        }

        long getDuration() {
            return duration.get();
        }

        int getErrorCount() {
            return errorCount.get();
        }

    }

}
