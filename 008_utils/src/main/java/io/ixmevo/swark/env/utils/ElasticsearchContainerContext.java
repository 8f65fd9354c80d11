/*
 * Wraps an Elasticsearch container with a REST client and a transport client. Setup goes through
 * the REST client: initES runs the stored script files when they are set, and otherwise
 * EnvironmentManager's default. Clearing and refreshing go through the transport client.
 * loadScriptsFromRemote downloads a fixed list of template JSON files and stores them as the
 * script files, so calling it before initES switches initES to those files.
 */
package io.ixmevo.swark.env.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.transport.TransportClient;
import org.testcontainers.containers.GenericContainer;

public class ElasticsearchContainerContext extends ContainerContext<GenericContainer> {

    private final RestClient restClient;
    private final TransportClient transportClient;
    /**
     * Null until set; while it is null, initES uses EnvironmentManager.initES.
     */
    private List<File> scriptFiles;

    public ElasticsearchContainerContext(GenericContainer elasticsearch,
                                         RestClient restClient, TransportClient transportClient) {
        super(elasticsearch);
        this.restClient = restClient;
        this.transportClient = transportClient;
    }

    public void setScriptFiles(List<File> scriptFiles) {
        this.scriptFiles = scriptFiles;
    }

    public RestClient getRestClient() {
        return restClient;
    }

    public int getRestPort() {
        // Returns the host port that Testcontainers mapped to container port 9200, so the
        // container must already be started.
        return container.getMappedPort(ElasticsearchContainerConfig.ES_REST_PORT);
    }

    public TransportClient getTransportClient() {
        return transportClient;
    }

    public int getTransportPort() {
        return container.getMappedPort(ElasticsearchContainerConfig.ES_TRANSPORT_PORT);
    }

    public void initES() throws IOException {
        // Only null selects the default path; an empty list is passed unchanged to
        // loadAndRunESScripts.
        if (this.scriptFiles != null) {
            EnvironmentManager.loadAndRunESScripts(restClient, scriptFiles);
        } else {
            EnvironmentManager.initES(restClient);
        }
    }

    public void clearES() {
        EnvironmentManager.clearES(transportClient);
    }

    public void refreshES() {
        EnvironmentManager.refreshES(transportClient);
    }

    /**
     * Downloads eleven files from fixed paths under baseUrl/elasticsearch/templates/v2, in the
     * order listed, and that list order is the order handed to loadAndRunESScripts. A failed
     * download throws before setScriptFiles, so any script files set earlier stay in place.
     */
    public void loadScriptsFromRemote(String baseUrl, String authToken) throws IOException {
        List<File> esScriptFiles = new ArrayList<>();
        esScriptFiles.add(EnvironmentManager.loadRemoteContentToTempFile(baseUrl +
                "/elasticsearch/templates/v2/debug-event/debug-event-2019-02-18.json",
                authToken));
        esScriptFiles.add(EnvironmentManager.loadRemoteContentToTempFile(baseUrl +
                "/elasticsearch/templates/v2/invocation/invocation-2.0-2018-07-30.json",
                authToken));
        esScriptFiles.add(EnvironmentManager.loadRemoteContentToTempFile(baseUrl +
                "/elasticsearch/templates/v2/span/span-2.0-2018-07-30.json",
                authToken));
        esScriptFiles.add(EnvironmentManager.loadRemoteContentToTempFile(baseUrl +
                "/elasticsearch/templates/v2/trace/trace-2.0-2019-05-02.json",
                authToken));
        esScriptFiles.add(EnvironmentManager.loadRemoteContentToTempFile(baseUrl +
                "/elasticsearch/templates/v2/metric/metric-2.0-2018-07-30.json",
                authToken));
        esScriptFiles.add(EnvironmentManager.loadRemoteContentToTempFile(baseUrl +
                "/elasticsearch/templates/v2/log/log-2.0-2018-07-30.json",
                authToken));
        esScriptFiles.add(EnvironmentManager.loadRemoteContentToTempFile(baseUrl +
                "/elasticsearch/templates/v2/testrun/testrun-2021-04-28.json",
                authToken));
        esScriptFiles.add(EnvironmentManager.loadRemoteContentToTempFile(baseUrl +
                "/elasticsearch/templates/v2/workflow-run/workflow-run-2021-10-21.json",
                authToken));
        esScriptFiles.add(EnvironmentManager.loadRemoteContentToTempFile(baseUrl +
                "/elasticsearch/templates/v2/coverage-file/coverage-file-result-2022-05-23.json",
                authToken));
        esScriptFiles.add(EnvironmentManager.loadRemoteContentToTempFile(baseUrl +
                "/elasticsearch/templates/v2/telemetry/ot-metric-1.0-2022-06-28.json",
                authToken));
        esScriptFiles.add(EnvironmentManager.loadRemoteContentToTempFile(baseUrl +
                "/elasticsearch/templates/v2/telemetry/ot-span-1.0-2022-06-28.json",
                authToken));
        setScriptFiles(esScriptFiles);
    }
}
