/*
 * Exercises the container registry in TestEnvironmentFactory. getOrCreate calls return one cached
 * context per configuration, close calls return true only when they stop something, and destroy
 * stops whatever is left. MockServer expectations here match only requests with the right
 * Authorization token, so a wrong token or a reset makes the download fail with
 * FileNotFoundException. Remote SQL and Elasticsearch template scripts served by MockServer are
 * pulled into the MariaDB and Elasticsearch contexts and then run through their init, clear and
 * drop steps.
 */
package io.ixmevo.swark.env.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockserver.model.HttpRequest.request;
import static org.mockserver.model.HttpResponse.response;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.elasticsearch.client.Request;
import org.junit.AfterClass;
import org.junit.Test;
import org.testcontainers.containers.localstack.LocalStackContainer.Service;

public class MockServerLocalStackTest {

    /**
     * Downloads with the same helper the environment uses for remote scripts and returns the temp
     * file's text; a request that matches no expectation surfaces as FileNotFoundException.
     */
    private static String fetch(String url, String token) throws Exception {
        return Files.readString(EnvironmentManager.loadRemoteContentToTempFile(url, token).toPath());
    }

    private static void serve(MockServerContainerContext mockServer, String path, String body) {
        // The expectation matches only when the Authorization header is "Token " followed by the
        // fixed test token, so any other token misses it.
        mockServer.getClient().when(request(path).withHeader("Authorization", "Token secret")).respond(response(body));
    }

    @AfterClass
    public static void destroy() {
        // Stops every container still registered, including ones a test left running after a
        // failed assertion.
        TestEnvironmentFactory.destroy();
    }

    @Test
    public void mockServerServesAndResets() throws Exception {
        MockServerContainerContext mockServer = TestEnvironmentFactory.getOrCreateMockServer();
        // The no-argument call and an explicit default config resolve to the same cached instance.
        assertSame(mockServer, TestEnvironmentFactory.getOrCreateMockServer(new MockServerContainerConfig()));
        serve(mockServer, "/hello", "hi");
        assertEquals("hi", fetch(mockServer.getEndpoint() + "/hello", "secret"));
        // Same path with a different token matches no expectation, so the download fails.
        assertThrows(FileNotFoundException.class, () -> fetch(mockServer.getEndpoint() + "/hello", "other"));

        // Dropping the registered expectations makes even the correct token fail.
        mockServer.resetClient();
        assertThrows(FileNotFoundException.class, () -> fetch(mockServer.getEndpoint() + "/hello", "secret"));
        // The first close stops the container and returns true; the second finds nothing to close
        // and returns false.
        assertTrue(TestEnvironmentFactory.closeMockServer());
        assertFalse(mockServer.getContainer().isRunning());
        assertFalse(TestEnvironmentFactory.closeMockServer());
    }

    @Test
    public void remoteScriptsAreFetchedAndRun() throws Exception {
        MockServerContainerContext mockServer = TestEnvironmentFactory.getOrCreateMockServer();
        serve(mockServer, "/scripts/mysql/create-tables.sql", "CREATE TABLE remote_t (id INT)");
        serve(mockServer, "/scripts/mysql/clear-tables.sql", "DELETE FROM remote_t");
        serve(mockServer, "/scripts/mysql/drop-tables.sql", "DROP TABLE remote_t");
        // The path is treated as a regex, so this one expectation answers every template file
        // requested under v2. The body is a request line followed by JSON, which initES sends to
        // the cluster.
        serve(mockServer, "/scripts/elasticsearch/templates/v2/.*", "PUT _template/remote\n{\"index_patterns\": [\"remote-*\"]}");
        // Both contexts append their own subpaths, mysql and elasticsearch/templates/v2, to this
        // base.
        String baseUrl = mockServer.getEndpoint() + "/scripts";

        MariaDBContainerContext db = TestEnvironmentFactory.getOrCreateMariaDB();
        // Fetches the create, clear and drop scripts up front; initDB then runs the create script.
        db.loadScriptsFromRemote(baseUrl, "secret");
        db.initDB();
        // The statement stays on the context's connection, so it sees the effect of each later
        // step.
        Statement statement = db.getConnection().createStatement();
        statement.execute("INSERT INTO remote_t VALUES (1)");
        db.clearDB();
        // After clear the table still exists but is empty; after drop, querying it raises
        // SQLException.
        assertFalse(statement.executeQuery("SELECT * FROM remote_t").next());
        db.dropDB();
        assertThrows(SQLException.class, () -> statement.executeQuery("SELECT * FROM remote_t"));

        ElasticsearchContainerContext es = TestEnvironmentFactory.getOrCreateElasticsearch();
        es.loadScriptsFromRemote(baseUrl, "secret");
        es.initES();
        // Status 200 shows that the template fetched from MockServer was created.
        assertEquals(200, es.getRestClient().performRequest(new Request("GET", "/_template/remote"))
                .getStatusLine().getStatusCode());
    }

    @Test
    public void localStackByServicesAndDestroy() throws Exception {
        LocalStackContainerContext localStack = TestEnvironmentFactory.getOrCreateLocalStack();
        // Asking for SQS, DynamoDB and S3 in this order returns the same context as the
        // no-argument call.
        assertSame(localStack, TestEnvironmentFactory.getOrCreateLocalStack(Service.SQS, Service.DYNAMODB, Service.S3));
        LocalStackContainerConfig s3Config = new LocalStackContainerConfig(List.of(Service.S3));
        LocalStackContainerContext s3 = TestEnvironmentFactory.getOrCreateLocalStack(s3Config);
        // A different service list gets its own container.
        assertNotSame(localStack, s3);
        String health = fetch(s3.getEndpointConfiguration(Service.S3).getServiceEndpoint() + "/_localstack/health", "");
        // Only S3 was started, so the health text must list s3 and not sqs; the body is the
        // failure message.
        assertTrue(health, health.contains("s3") && !health.contains("sqs"));
        // Closing by config stops just that container and leaves the default one running.
        assertTrue(TestEnvironmentFactory.closeLocalStack(s3Config));
        assertFalse(s3.getContainer().isRunning());

        MockServerContainerContext mockServer = TestEnvironmentFactory.getOrCreateMockServer();
        // destroy stops both remaining containers, so the later closeLocalStack has nothing to
        // close and returns false.
        TestEnvironmentFactory.destroy();
        assertFalse(localStack.getContainer().isRunning());
        assertFalse(mockServer.getContainer().isRunning());
        assertFalse(TestEnvironmentFactory.closeLocalStack());
    }

}
