/*
 * Does the same check for the v2 SDK execution interceptor: DynamoDB calls made while an
 * ExecutionContext is active are counted, timed and tallied as errors under keys built from the
 * endpoint host and the operation name. MockServer answers GetItem after 50 ms and fails PutItem
 * with a ResourceNotFoundException body. Two clients share the one server address but use
 * different host names. The keys show the two hosts kept apart, as aws.dynamodb and aws.localhost.
 */
package io.ixmevo.swark.aws.sdk2.monitoring;

import static org.mockserver.model.HttpRequest.request;
import static org.mockserver.model.HttpResponse.response;

import io.ixmevo.swark.env.utils.MockServerContainerContext;
import io.ixmevo.swark.env.utils.TestEnvironmentFactory;
import io.ixmevo.swark.monitoring.ExecutionContext;

import java.net.InetAddress;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.dynamodb.DynamoDbClient;
import software.amazon.awssdk.services.dynamodb.model.AttributeValue;
import software.amazon.awssdk.services.dynamodb.model.ResourceNotFoundException;

public class MonitoredAwsExecutionInterceptorTest {

    /**
     * Sends requests to the given host on MockServer's port. The Apache client's DNS resolver
     * returns MockServer's address for any name, so the host only shapes the URL and the metric
     * keys.
     */
    private static DynamoDbClient client(String host, URI endpoint) throws Exception {
        InetAddress address = InetAddress.getByName(endpoint.getHost());
        return DynamoDbClient.builder()
                .endpointOverride(URI.create("http://" + host + ":" + endpoint.getPort()))
                .region(Region.US_EAST_1)
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("key", "secret")))
                .httpClientBuilder(ApacheHttpClient.builder().dnsResolver(name -> new InetAddress[]{address}))
                .overrideConfiguration(c -> c.addExecutionInterceptor(new MonitoredAwsExecutionInterceptor()))
                .build();
    }

    @Test
    public void recordsCallsIntoActiveContext() throws Exception {
        MockServerContainerContext mockServer = TestEnvironmentFactory.getOrCreateMockServer();
        mockServer.resetClient();
        mockServer.getClient().when(request().withHeader("X-Amz-Target", "DynamoDB_20120810.GetItem"))
                .respond(response("{}").withDelay(TimeUnit.MILLISECONDS, 50));
        mockServer.getClient().when(request().withHeader("X-Amz-Target", "DynamoDB_20120810.PutItem"))
                .respond(response("{\"__type\":\"com.amazonaws.dynamodb.v20120810#ResourceNotFoundException\"}")
                        .withStatusCode(400));

        URI endpoint = URI.create(mockServer.getEndpoint());
        DynamoDbClient dynamoDb = client("dynamodb.localhost", endpoint);
        // This client hits the same server, but under the host name localhost its calls land in
        // aws.localhost keys instead of aws.dynamodb ones.
        DynamoDbClient local = client("localhost", endpoint);

        ExecutionContext context = new ExecutionContext();
        ExecutionContext.setActive(context);
        try {
            Map<String, AttributeValue> key = Map.of("id", AttributeValue.fromS("1"));
            dynamoDb.getItem(r -> r.tableName("t").key(key));
            Assert.assertThrows(ResourceNotFoundException.class, () -> dynamoDb.putItem(r -> r.tableName("t").item(key)));
            // This GetItem does not touch the aws.dynamodb counts, which therefore stay at 2 calls
            // with only 1 GetItem.
            local.getItem(r -> r.tableName("t").key(key));
        } finally {
            ExecutionContext.removeActive();
            dynamoDb.close();
            local.close();
        }

        // Tally for dynamodb.localhost: GetItem 1 call and 0 errors, PutItem 1 call and 1 error,
        // giving 2 calls and 1 error for the service, with durations of at least the 50 ms delay.
        Map<String, Object> info = context.getAllExecutionInfo();
        Assert.assertEquals(1, info.get("aws.dynamodb.GetItem.count"));
        Assert.assertEquals(0, info.get("aws.dynamodb.GetItem.error.count"));
        Assert.assertTrue((Long) info.get("aws.dynamodb.GetItem.duration.total") >= 50);
        Assert.assertEquals(1, info.get("aws.dynamodb.PutItem.count"));
        Assert.assertEquals(1, info.get("aws.dynamodb.PutItem.error.count"));
        Assert.assertEquals(2, info.get("aws.dynamodb.count"));
        Assert.assertEquals(1, info.get("aws.dynamodb.error.count"));
        Assert.assertTrue((Long) info.get("aws.dynamodb.duration.total") >= 50);
        // The localhost client's single GetItem is counted on its own.
        Assert.assertEquals(1, info.get("aws.localhost.GetItem.count"));
    }

}
