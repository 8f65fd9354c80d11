/*
 * Times each AWS SDK call and records it by service and operation into an execution-info group.
 * beforeExecution resolves the group and stamps a start time, storing both in the request's
 * handler context. afterResponse and afterError read them back, take the service name from the
 * endpoint host, and record the elapsed time with a failure flag. The after hooks depend on the
 * values beforeExecution stored, so it must run first for the same request.
 */
package io.ixmevo.swark.aws.sdk.monitoring;

import com.amazonaws.AmazonWebServiceRequest;
import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.handlers.HandlerContextKey;
import com.amazonaws.handlers.RequestHandler2;

import io.ixmevo.swark.aws.monitoring.AwsExecutionInfoGroup;
import io.ixmevo.swark.monitoring.ExecutionContext;

public class MonitoredAwsRequestHandler extends RequestHandler2 {

    private static final HandlerContextKey<Long> START_TIME_HANDLER_CONTEXT_KEY = new HandlerContextKey<>("startTime");
    private static final HandlerContextKey<AwsExecutionInfoGroup> AWS_EXECUTION_INFO_GROUP_HANDLER_CONTEXT_KEY
            = new HandlerContextKey<>("awsExecutionInfoGroup");

    /**
     * Never returns null: if no context is active, or the active one has no AWS group, a fresh
     * group is created instead.
     */
    private AwsExecutionInfoGroup getAwsExecutionInfoGroup() {
        AwsExecutionInfoGroup awsExecutionInfoGroup = null;

        ExecutionContext executionContext = ExecutionContext.getActive();
        if (executionContext != null) {
            awsExecutionInfoGroup = executionContext.getExecutionInfoGroup(AwsExecutionInfoGroup.GROUP_NAME);
        }

        if (awsExecutionInfoGroup != null) {
            return awsExecutionInfoGroup;
        } else {
            return new AwsExecutionInfoGroup();
        }
    }

    public AmazonWebServiceRequest beforeExecution(AmazonWebServiceRequest request) {
        AwsExecutionInfoGroup awsExecutionInfoGroup = getAwsExecutionInfoGroup();
        // Capturing the group here, rather than in the after hooks, ties the record to the context
        // that was active when the call began.
        request.addHandlerContext(START_TIME_HANDLER_CONTEXT_KEY, System.nanoTime());
        request.addHandlerContext(AWS_EXECUTION_INFO_GROUP_HANDLER_CONTEXT_KEY, awsExecutionInfoGroup);
        return super.beforeExecution(request);
    }

    public void afterResponse(Request<?> request, Response<?> response) {
        long startTime = request.getHandlerContext(START_TIME_HANDLER_CONTEXT_KEY);
        AwsExecutionInfoGroup awsExecutionInfoGroup = request.getHandlerContext(AWS_EXECUTION_INFO_GROUP_HANDLER_CONTEXT_KEY);

        // Service name is the first label of the endpoint host
        String host = request.getEndpoint().getHost();
        int dotIndex = host.indexOf(".");
        // For example, host "s3.us-east-1.amazonaws.com" yields "s3". A host with no dot is used
        // whole.
        String serviceName = dotIndex >= 0 ? host.substring(0, dotIndex) : host;
        String operationName = request.getHandlerContext(HandlerContextKey.OPERATION_NAME);
        // The duration is in nanoseconds from the two System.nanoTime readings, and false marks a
        // successful call.
        awsExecutionInfoGroup.recordServiceOperation(serviceName, operationName, System.nanoTime() - startTime, false);

        super.afterResponse(request, response);
    }

    public void afterError(Request<?> request, Response<?> response, Exception e) {
        long startTime = request.getHandlerContext(START_TIME_HANDLER_CONTEXT_KEY);
        AwsExecutionInfoGroup awsExecutionInfoGroup = request.getHandlerContext(AWS_EXECUTION_INFO_GROUP_HANDLER_CONTEXT_KEY);

        // Service name is the first label of the endpoint host
        String host = request.getEndpoint().getHost();
        int dotIndex = host.indexOf(".");
        String serviceName = dotIndex >= 0 ? host.substring(0, dotIndex) : host;
        String operationName = request.getHandlerContext(HandlerContextKey.OPERATION_NAME);
        // Same timing and naming as afterResponse, but true flags the call as failed.
        awsExecutionInfoGroup.recordServiceOperation(serviceName, operationName, System.nanoTime() - startTime, true);

        super.afterError(request, response, e);
    }

}
