/*
 * Tests clients built by ElasticsearchClientFactory against a real Elasticsearch container and
 * against a MockServer that records what it receives. Plain HTTP use covers index, get and search.
 * The MockServer cases reset recordings, make one call, and inspect the single recorded request
 * for TLS trust, basic auth, the gzip header and AWS SigV4 signing. Two tests make an
 * ExecutionContext active around client calls, then read the counters and error details the client
 * stored in it, including a request body that is kept only in debug mode.
 */
package io.ixmevo.swark.es.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;

import io.ixmevo.swark.env.utils.MockServerContainerContext;
import io.ixmevo.swark.env.utils.TestEnvironmentFactory;
import io.ixmevo.swark.monitoring.ExecutionContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.elasticsearch.ElasticsearchStatusException;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestHighLevelClient;
import org.junit.AfterClass;
import org.junit.Test;
import org.mockserver.client.MockServerClient;
import org.mockserver.model.HttpRequest;
import org.mockserver.model.RequestDefinition;

public class ElasticsearchClientFactoryTest {

    /**
     * Each call builds a new client, and callers close it with try-with-resources.
     */
    private static RestHighLevelClient createClient(EsClientConfiguration esConf) throws Exception {
        return new ElasticsearchClientFactory(esConf).createClient();
    }

    private static EsClientConfiguration esNode(boolean debug) {
        // Only the port and the debug flag vary; the other slots are null or false for a plain
        // node without credentials.
        return new EsClientConfiguration("localhost",
                TestEnvironmentFactory.getOrCreateElasticsearch().getRestPort(), null, null, null, false, false, debug);
    }

    private static HttpRequest requestSeenBy(MockServerContainerContext mockServer) {
        // Null asks for all recorded requests, and callers reset beforehand, so exactly one is
        // expected.
        RequestDefinition[] requests = mockServer.getClient().retrieveRecordedRequests(null);
        assertEquals(1, requests.length);
        return (HttpRequest) requests[0];
    }

    @AfterClass
    public static void destroy() {
        TestEnvironmentFactory.destroy();
    }

    @Test
    public void clientIndexesGetsAndSearchesOverHttp() throws Exception {
        try (RestHighLevelClient client = createClient(esNode(false))) {
            // The IMMEDIATE refresh makes the document visible to the search that follows.
            client.index(new IndexRequest("books").id("1").source("title", "Dune")
                    .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE), RequestOptions.DEFAULT);

            assertEquals("Dune", client.get(new GetRequest("books", "1"), RequestOptions.DEFAULT).getSourceAsMap().get("title"));
            assertEquals(1, client.search(new SearchRequest("books"), RequestOptions.DEFAULT).getHits().getTotalHits().value);
        }
    }

    /** A trust store with the CA that signs MockServer's certificates. */
    private static String mockServerCaTrustStore() throws Exception {
        // Starts an empty in-memory store, adds MockServer's CA loaded from its jar, and writes it
        // to a temp file because the trust-store system property takes a path.
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        try (InputStream pem = MockServerClient.class.getResourceAsStream("/org/mockserver/socket/CertificateAuthorityCertificate.pem")) {
            trustStore.setCertificateEntry("mockserver-ca", CertificateFactory.getInstance("X.509").generateCertificate(pem));
        }
        File file = File.createTempFile("mockserver-ca", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trustStore.store(out, "changeit".toCharArray());
        }
        return file.getPath();
    }

    @Test
    public void httpsClientTrustsOnlyTheTrustStoreAndSendsBasicAuthAndGzipHeader() throws Exception {
        MockServerContainerContext mockServer = TestEnvironmentFactory.getOrCreateMockServer();
        // Clears earlier recordings so requestSeenBy counts only this test's request.
        mockServer.resetClient();
        // User and password are set and both flags before debug are true; the assertions below
        // expect HTTPS and gzip from them.
        EsClientConfiguration esConf = new EsClientConfiguration(mockServer.getContainer().getHost(),
                mockServer.getContainer().getServerPort(), null, "elastic", "secret", true, true, false);
        try (RestHighLevelClient client = createClient(esConf)) {
            // With the default trust store the handshake fails before any HTTP request, so
            // MockServer records nothing from this attempt.
            assertThrows(SSLHandshakeException.class, () -> client.ping(RequestOptions.DEFAULT));
        }

        // Set before the second client is built, so that client trusts MockServer's CA.
        System.setProperty("javax.net.ssl.trustStore", mockServerCaTrustStore());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try (RestHighLevelClient client = createClient(esConf)) {
            // No expectation is registered, so MockServer answers with an error status and ping
            // returns false, but the request is recorded.
            assertFalse(client.ping(RequestOptions.DEFAULT));
        } finally {
            // Cleared in finally so other code goes back to the default trust store.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }

        HttpRequest request = requestSeenBy(mockServer);
        assertTrue(request.isSecure());
        // Expects the exact Basic header built from the configured user and password.
        assertEquals("Basic ZWxhc3RpYzpzZWNyZXQ=", request.getFirstHeader("Authorization"));
        assertEquals("gzip", request.getFirstHeader("Accept-Encoding"));
    }

    @Test
    public void awsHostRequestsAreSignedForEsInTheHostRegion() throws Exception {
        MockServerContainerContext mockServer = TestEnvironmentFactory.getOrCreateMockServer();
        mockServer.resetClient();
        // The host name carries the region, which the signature scope must use together with the
        // service es.
        EsClientConfiguration esConf = new EsClientConfiguration("search-books-x1.eu-west-3.es.amazonaws.com",
                mockServer.getContainer().getServerPort(), null, null, null, false, false, false,
                new AWSStaticCredentialsProvider(new BasicAWSCredentials("AKIDTEST", "secret")));
        try (RestHighLevelClient client = createClient(esConf)) {
            // With no expectation the call gets an error status and throws, but the signed request
            // is still recorded.
            assertThrows(ElasticsearchStatusException.class, () -> client.index(
                    new IndexRequest("books").id("1").source("title", "Dune"), RequestOptions.DEFAULT));
        }

        HttpRequest request = requestSeenBy(mockServer);
        // The body still arrives intact after the interceptor read it for signing.
        assertEquals("{\"title\":\"Dune\"}", new String(request.getBodyAsRawBytes(), StandardCharsets.UTF_8));
        // Basic ISO-8601 form: eight digits, T, six digits, Z.
        assertTrue(request.getFirstHeader("X-Amz-Date").matches("\\d{8}T\\d{6}Z"));
        String authorization = request.getFirstHeader("Authorization");
        // Checks the scope key/date/region/service/aws4_request, that host is among the signed
        // headers, and a 64-hex-digit signature.
        assertTrue(authorization, authorization.matches("AWS4-HMAC-SHA256 Credential=AKIDTEST/\\d{8}/eu-west-3/es/aws4_request, "
                + "SignedHeaders=\\S*host\\S*, Signature=\\p{XDigit}{64}"));
    }

    @Test
    public void callsAreCountedAndTaggedInTheActiveContext() throws Exception {
        ExecutionContext context = new ExecutionContext();
        ExecutionContext.setActive(context);
        try (RestHighLevelClient client = createClient(esNode(false))) {
            client.index(new IndexRequest("metrics").id("1").source("n", 1), RequestOptions.DEFAULT);
            Request root = new Request("GET", "/");
            // Elasticsearch echoes X-Opaque-Id, showing that the client tags requests with the
            // active context's id.
            assertEquals(context.getId(), client.getLowLevelClient().performRequest(root).getHeader("X-Opaque-Id"));
            client.search(new SearchRequest("metrics"), RequestOptions.DEFAULT);
            client.delete(new DeleteRequest("metrics", "1"), RequestOptions.DEFAULT);
            // A missing index gives a 404, which throws and is counted as an error.
            assertThrows(ElasticsearchStatusException.class,
                    () -> client.get(new GetRequest("missing", "1"), RequestOptions.DEFAULT));
        } finally {
            ExecutionContext.removeActive();
        }

        Map<String, Object> info = context.getAllExecutionInfo();
        // Index with an id is a PUT; GET / and the failed get make 2 GETs; search is the POST;
        // with the delete the total is 5, counting the failure.
        assertEquals(1, info.get("es.put.count"));
        assertEquals(2, info.get("es.get.count"));
        assertEquals(1, info.get("es.post.count"));
        assertEquals(1, info.get("es.delete.count"));
        assertEquals(5, info.get("es.count"));
        assertEquals(1, info.get("es.error.count"));
        // The error fields hold the failing call's path and method.
        assertEquals("/missing/_doc/1", info.get("es.error.uri"));
        assertEquals("GET", info.get("es.error.method"));
    }

    @Test
    public void failedRequestBodyIsCapturedOnlyInDebug() throws Exception {
        String query = "{\"query\":{\"no_such_query\":{}}}";
        // Runs the same failing request with debug on and then off, each time in a fresh context.
        for (boolean debug : new boolean[] {true, false}) {
            ExecutionContext context = new ExecutionContext();
            ExecutionContext.setActive(context);
            try (RestHighLevelClient client = createClient(esNode(debug))) {
                Request search = new Request("POST", "/_search");
                search.setJsonEntity(query);
                // Elasticsearch rejects the unknown query type, so the low-level client throws
                // ResponseException.
                assertThrows(ResponseException.class, () -> client.getLowLevelClient().performRequest(search));
            } finally {
                ExecutionContext.removeActive();
            }

            Map<String, Object> info = context.getAllExecutionInfo();
            assertEquals(1, info.get("es.error.count"));
            assertEquals("POST", info.get("es.error.method"));
            // The body is recorded only when debug is on.
            assertEquals(debug ? query : null, info.get("es.error.request.body"));
        }
    }
}
