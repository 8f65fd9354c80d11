/*
 * Config for the Elasticsearch container. Its only state is the fixed container name, so every
 * instance equals every other and DEFAULT_CONFIG is simply a shared instance.
 */
package io.ixmevo.swark.env.utils;

import java.util.Objects;

public class ElasticsearchContainerConfig extends ContainerConfig {

    static final String CONTAINER_NAME = "elasticsearch";

    /**
     * Container-side REST and transport ports; ElasticsearchContainerContext asks the container
     * for the host ports mapped to them.
     */
    static final int ES_REST_PORT = 9200;
    static final int ES_TRANSPORT_PORT = 9300;

    static final ElasticsearchContainerConfig DEFAULT_CONFIG = new ElasticsearchContainerConfig();

    public ElasticsearchContainerConfig() {
        super(CONTAINER_NAME);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ElasticsearchContainerConfig that = (ElasticsearchContainerConfig) o;
        return Objects.equals(containerName, that.containerName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(containerName);
    }

}
