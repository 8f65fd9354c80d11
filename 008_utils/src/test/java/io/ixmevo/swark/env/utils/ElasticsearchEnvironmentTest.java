/*
 * Covers the Elasticsearch container helpers. One shared container comes from the factory, initES
 * puts templates, refreshES makes indexed documents searchable, and clearES deletes every index.
 * Scripts run by name, from the class path, or from files set on the context. The container is
 * closed after the class, and a second close reports nothing left to close.
 */
package io.ixmevo.swark.env.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.ResponseException;
import org.elasticsearch.client.RestClient;
import org.junit.AfterClass;
import org.junit.Test;

public class ElasticsearchEnvironmentTest {

    /**
     * Returns the HTTP status even for error codes: the low-level client throws ResponseException
     * for those, and the status is read from its response, while other failures still propagate.
     */
    private static int status(RestClient restClient, String method, String endpoint) throws IOException {
        try {
            return restClient.performRequest(new Request(method, endpoint)).getStatusLine().getStatusCode();
        } catch (ResponseException e) {
            return e.getResponse().getStatusLine().getStatusCode();
        }
    }

    @AfterClass
    public static void closeElasticsearch() {
        assertTrue(TestEnvironmentFactory.closeElasticsearch());
        assertFalse(TestEnvironmentFactory.closeElasticsearch());
    }

    @Test
    public void initESPutsTemplatesAndClearESRemovesIndexes() throws Exception {
        ElasticsearchContainerContext context = TestEnvironmentFactory.getOrCreateElasticsearch();
        assertSame(context, TestEnvironmentFactory.getOrCreateElasticsearch());
        RestClient restClient = context.getRestClient();

        context.initES();
        assertEquals(200, status(restClient, "GET", "/_template/books"));

        Request index = new Request("PUT", "/books/_doc/1");
        index.setJsonEntity("{\"title\": \"Dune\"}");
        restClient.performRequest(index);
        restClient.performRequest(new Request("PUT", "/authors"));
        // A refresh is needed before searching so the new document shows in the hit count.
        context.refreshES();
        assertEquals(1, context.getTransportClient().prepareSearch("books").get().getHits().getTotalHits().value);

        context.clearES();
        // Both books and the empty authors index are removed, leaving zero indexes.
        assertEquals(0, context.getTransportClient().admin().indices().prepareGetIndex().get().getIndices().length);
    }

    @Test
    public void scriptsRunByNameByClassPathAndFromContextFiles() throws Exception {
        ElasticsearchContainerContext context = TestEnvironmentFactory.getOrCreateElasticsearch();
        RestClient restClient = context.getRestClient();
        restClient.performRequest(new Request("PUT", "/old-index"));

        EnvironmentManager.loadAndRunESScripts(restClient, "by-name.json");
        EnvironmentManager.loadAndRunESScripts(restClient, getClass().getClassLoader(), "es/by-class-path.json");
        context.setScriptFiles(Collections.singletonList(new File("src/test/resources/es/by-file.json")));
        context.initES();
        context.setScriptFiles(null);

        // The template name is the assertion message, so a failure names the missing template.
        for (String template : new String[] {"by-name", "by-name-2", "by-class-path", "by-file"}) {
            assertEquals(template, 200, status(restClient, "GET", "/_template/" + template));
        }
        // by-file.json ends with a REMOVE command.
        assertEquals(404, status(restClient, "GET", "/old-index"));
    }
}
