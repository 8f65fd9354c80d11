/*
 * Times each call made through an AWS SDK v2 client and records it per service and operation.
 * beforeExecution stores a nanoTime start and an AwsExecutionInfoGroup in the per-call execution
 * attributes. afterExecution or onExecutionFailure then reads both back, takes the service name
 * from the request host and the operation from the X-Amz-Target header, and records the elapsed
 * nanoseconds. Calls whose request has no X-Amz-Target header are timed but never recorded.
 */
package io.ixmevo.swark.aws.sdk2.monitoring;

import io.ixmevo.swark.aws.monitoring.AwsExecutionInfoGroup;
import io.ixmevo.swark.monitoring.ExecutionContext;

import java.util.Optional;

import software.amazon.awssdk.core.interceptor.Context;
import software.amazon.awssdk.core.interceptor.ExecutionAttribute;
import software.amazon.awssdk.core.interceptor.ExecutionAttributes;
import software.amazon.awssdk.core.interceptor.ExecutionInterceptor;

public class MonitoredAwsExecutionInterceptor implements ExecutionInterceptor {

    /**
     * These keys are read back in both later hooks, so beforeExecution must have run for the same
     * execution first.
     */
    private static final ExecutionAttribute<Long> START_TIME_EXECUTION_ATTRIBUTE =
            new ExecutionAttribute<>("startTime");
    private static final ExecutionAttribute<AwsExecutionInfoGroup> AWS_EXECUTION_INFO_GROUP_EXECUTION_ATTRIBUTE =
            new ExecutionAttribute<>("awsExecutionInfoGroup");

    /**
     * Falls back to a new group when there is no active ExecutionContext or it holds no AWS group;
     * that new group is reachable only through this call's attributes.
     */
    private AwsExecutionInfoGroup getAwsExecutionInfoGroup() {
        AwsExecutionInfoGroup awsExecutionInfoGroup = null;
        ExecutionContext executionContext = ExecutionContext.getActive();
        if (executionContext != null) {
            awsExecutionInfoGroup =
                    executionContext.getExecutionInfoGroup(AwsExecutionInfoGroup.GROUP_NAME);
        }

        if (awsExecutionInfoGroup != null) {
            return awsExecutionInfoGroup;
        }

        return new AwsExecutionInfoGroup();
    }

    public void beforeExecution(Context.BeforeExecution context,
                                ExecutionAttributes executionAttributes) {
        AwsExecutionInfoGroup awsExecutionInfoGroup = getAwsExecutionInfoGroup();

        // nanoTime has no fixed origin, so only the difference taken in the later hooks means
        // anything.
        executionAttributes.putAttribute(START_TIME_EXECUTION_ATTRIBUTE,
                System.nanoTime());
        executionAttributes.putAttribute(AWS_EXECUTION_INFO_GROUP_EXECUTION_ATTRIBUTE,
                awsExecutionInfoGroup);
    }

    public void afterExecution(Context.AfterExecution context,
                               ExecutionAttributes executionAttributes) {
        // Unboxing the stored Long needs beforeExecution to have put it; a missing value would
        // fail here.
        long startTime =
                executionAttributes.getAttribute(START_TIME_EXECUTION_ATTRIBUTE);
        AwsExecutionInfoGroup awsExecutionInfoGroup =
                executionAttributes.getAttribute(AWS_EXECUTION_INFO_GROUP_EXECUTION_ATTRIBUTE);

        String host = context.httpRequest().host();
        // Takes the host up to its first dot, e.g. "dynamodb.us-east-1.amazonaws.com" gives
        // "dynamodb"; a host with no dot is used whole.
        String serviceName = host.indexOf(".") >= 0 ? host.substring(0, host.indexOf(".")) : host;
        Optional<String> xAmzTarget = context.httpRequest().firstMatchingHeader("X-Amz-Target");
        if (xAmzTarget.isPresent()) {
            // Keeps the text after the first dot, e.g. "DynamoDB_20120810.GetItem" gives
            // "GetItem"; with no dot, indexOf returns -1, so the whole value is kept.
            String operationName = xAmzTarget.get().substring(xAmzTarget.get().indexOf(".") + 1);
            // The last argument is false here and true in onExecutionFailure, which separates the
            // two outcomes.
            awsExecutionInfoGroup.recordServiceOperation(serviceName, operationName,
                    System.nanoTime() - startTime, false);
        }
    }

    public void onExecutionFailure(Context.FailedExecution context,
                                   ExecutionAttributes executionAttributes) {
        long startTime =
                executionAttributes.getAttribute(START_TIME_EXECUTION_ATTRIBUTE);
        AwsExecutionInfoGroup awsExecutionInfoGroup =
                executionAttributes.getAttribute(AWS_EXECUTION_INFO_GROUP_EXECUTION_ATTRIBUTE);

        // A call that fails before its HTTP request is built has no X-Amz-Target to record.
        if (!context.httpRequest().isPresent()) {
            return;
        }
        String host = context.httpRequest().get().host();
        // Uses the same first-label rule as afterExecution.
        String serviceName = host.indexOf(".") >= 0 ? host.substring(0, host.indexOf(".")) : host;
        Optional<String> xAmzTargetHeader = context.httpRequest().get().firstMatchingHeader("X-Amz-Target");
        if (xAmzTargetHeader.isPresent()) {
            String xAmzTarget = xAmzTargetHeader.get();
            String operationName = xAmzTarget.substring(xAmzTarget.indexOf(".") + 1);
            // The elapsed time runs up to the moment the failure is reported.
            awsExecutionInfoGroup.recordServiceOperation(serviceName,
                    operationName, System.nanoTime() - startTime, true);
        }
    }

}
