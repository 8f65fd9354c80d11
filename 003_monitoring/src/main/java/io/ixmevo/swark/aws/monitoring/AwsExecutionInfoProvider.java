/*
 * Flattens an AwsExecutionInfoGroup into a map of dotted keys, giving per-operation values and
 * per-service totals for count, total duration, average duration and error count. Durations are
 * reported in milliseconds by integer division of the stored nanosecond sums.
 */
package io.ixmevo.swark.aws.monitoring;

import io.ixmevo.swark.monitoring.ExecutionInfoProvider;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class AwsExecutionInfoProvider implements ExecutionInfoProvider<AwsExecutionInfoGroup> {

    /**
     * Nanoseconds per millisecond; dividing a nanosecond value by it converts to whole
     * milliseconds, truncating.
     */
    private static final int NANOSECONDS_IN_MILLISECONDS = 1000000;

    public String getGroupName() {
        return AwsExecutionInfoGroup.GROUP_NAME;
    }

    public AwsExecutionInfoGroup createInfoGroup() {
        return new AwsExecutionInfoGroup();
    }

    public Map<String, Object> toInfo(AwsExecutionInfoGroup awsExecutionInfoGroup) {
        Map<String, Object> executionInfo = new HashMap<>();

        for (Map.Entry<String, Map<String, AwsExecutionInfoGroup.AwsServiceOperationInfo>> e1 :
                awsExecutionInfoGroup.awsServiceInfoMap.entrySet()) {
            String serviceName = e1.getKey();
            Map<String, AwsExecutionInfoGroup.AwsServiceOperationInfo> awsServiceOperationInfoMap = e1.getValue();

            // Per-service totals, reset for each service and summed over its operations.
            int count = 0;
            long duration = 0;
            int errorCount = 0;
            for (Map.Entry<String, AwsExecutionInfoGroup.AwsServiceOperationInfo> e2 : awsServiceOperationInfoMap.entrySet()) {
                String operationName = e2.getKey();
                AwsExecutionInfoGroup.AwsServiceOperationInfo awsServiceOperationInfo = e2.getValue();

                // Each getter reads the live counter again, so while recording continues the
                // totals and the per-operation entries may reflect slightly different moments.
                count += awsServiceOperationInfo.getCount();
                duration += awsServiceOperationInfo.getDuration();
                errorCount += awsServiceOperationInfo.getErrorCount();

                executionInfo.put(serviceName + "." + operationName + ".count",
                        awsServiceOperationInfo.getCount());
                executionInfo.put(serviceName + "." + operationName + ".duration.total",
                        awsServiceOperationInfo.getDuration() / NANOSECONDS_IN_MILLISECONDS);
                // The average is taken in nanoseconds and only then converted: 5,000,000 ns over 2
                // calls gives 2,500,000 ns, reported as 2 ms; a zero count yields 0 instead of
                // dividing by zero.
                executionInfo.put(serviceName + "." + operationName + ".duration.avg",
                        (awsServiceOperationInfo.getCount() == 0 ?
                                0 : awsServiceOperationInfo.getDuration() / awsServiceOperationInfo.getCount())
                                / NANOSECONDS_IN_MILLISECONDS);
                executionInfo.put(serviceName + "." + operationName + ".error.count",
                        awsServiceOperationInfo.getErrorCount());
            }

            executionInfo.put(serviceName + ".count", count);
            // Summing nanoseconds before the single division keeps sub-millisecond parts of each
            // operation from being dropped, unlike adding the already-truncated per-operation
            // totals.
            executionInfo.put(serviceName + ".duration.total", duration / NANOSECONDS_IN_MILLISECONDS);
            executionInfo.put(serviceName + ".duration.avg", (count == 0 ?
                    0 : duration / count) / NANOSECONDS_IN_MILLISECONDS);
            executionInfo.put(serviceName + ".error.count", errorCount);
        }

        return executionInfo;
    }

}
