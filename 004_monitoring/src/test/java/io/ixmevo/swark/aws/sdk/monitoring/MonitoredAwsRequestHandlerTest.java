/*
 * Verifies that the v1 SDK request handler records DynamoDB call counts, error counts and total
 * durations into the ExecutionContext active on the calling thread. A shared MockServer container
 * serves as the endpoint. GetItem answers after a 50 ms delay, and PutItem fails with a
 * ResourceNotFoundException body. The client reaches the server through a host name that a custom
 * DNS resolver maps to it. Metrics are read only after the context is deactivated, both per
 * operation and summed per service.
 */
package io.ixmevo.swark.aws.sdk.monitoring;

import static org.mockserver.model.HttpRequest.request;
import static org.mockserver.model.HttpResponse.response;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;

import io.ixmevo.swark.env.utils.MockServerContainerContext;
import io.ixmevo.swark.env.utils.TestEnvironmentFactory;
import io.ixmevo.swark.monitoring.ExecutionContext;

import java.net.InetAddress;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

public class MonitoredAwsRequestHandlerTest {

    @Test
    public void recordsCallsIntoActiveContext() throws Exception {
        MockServerContainerContext mockServer = TestEnvironmentFactory.getOrCreateMockServer();
        mockServer.resetClient();
        // The delay gives the duration totals a lower bound of 50 ms.
        mockServer.getClient().when(request().withHeader("X-Amz-Target", "DynamoDB_20120810.GetItem"))
                .respond(response("{}").withDelay(TimeUnit.MILLISECONDS, 50));
        // A 400 status with this __type makes the SDK throw ResourceNotFoundException, so PutItem
        // counts as one call and one error.
        mockServer.getClient().when(request().withHeader("X-Amz-Target", "DynamoDB_20120810.PutItem"))
                .respond(response("{\"__type\":\"com.amazonaws.dynamodb.v20120810#ResourceNotFoundException\"}")
                        .withStatusCode(400));

        URI endpoint = URI.create(mockServer.getEndpoint());
        // The resolver returns the server's address for any host name, so the endpoint can use
        // dynamodb.localhost; the aws.dynamodb prefix of the metric keys follows that host.
        InetAddress address = InetAddress.getByName(endpoint.getHost());
        AmazonDynamoDB dynamoDB = AmazonDynamoDBClientBuilder.standard()
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(
                        "http://dynamodb.localhost:" + endpoint.getPort(), "us-east-1"))
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("key", "secret")))
                .withClientConfiguration(new ClientConfiguration().withDnsResolver(host -> new InetAddress[]{address}))
                .withRequestHandlers(new MonitoredAwsRequestHandler())
                .build();

        ExecutionContext context = new ExecutionContext();
        // The handler writes into the active context, so it is set before the calls and removed in
        // finally to keep it off this thread afterwards.
        ExecutionContext.setActive(context);
        try {
            Map<String, AttributeValue> key = Map.of("id", new AttributeValue("1"));
            dynamoDB.getItem("t", key);
            Assert.assertThrows(ResourceNotFoundException.class, () -> dynamoDB.putItem("t", key));
        } finally {
            ExecutionContext.removeActive();
            dynamoDB.shutdown();
        }

        // Expected tally: GetItem 1 call and 0 errors, PutItem 1 call and 1 error, so the
        // service-wide keys add up to 2 calls and 1 error; duration totals are Long values checked
        // against the 50 ms delay.
        Map<String, Object> info = context.getAllExecutionInfo();
        Assert.assertEquals(1, info.get("aws.dynamodb.GetItem.count"));
        Assert.assertEquals(0, info.get("aws.dynamodb.GetItem.error.count"));
        Assert.assertTrue((Long) info.get("aws.dynamodb.GetItem.duration.total") >= 50);
        Assert.assertEquals(1, info.get("aws.dynamodb.PutItem.count"));
        Assert.assertEquals(1, info.get("aws.dynamodb.PutItem.error.count"));
        Assert.assertEquals(2, info.get("aws.dynamodb.count"));
        Assert.assertEquals(1, info.get("aws.dynamodb.error.count"));
        Assert.assertTrue((Long) info.get("aws.dynamodb.duration.total") >= 50);
    }

}
