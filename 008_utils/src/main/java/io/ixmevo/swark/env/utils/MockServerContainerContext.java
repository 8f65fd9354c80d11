/*
 * Pairs a MockServer container with a client for it. getEndpoint reads the address from the
 * container, and resetClient calls reset on the client, which clears the expectations recorded so
 * far.
 */
package io.ixmevo.swark.env.utils;

import org.mockserver.client.MockServerClient;
import org.testcontainers.containers.MockServerContainer;

public class MockServerContainerContext extends ContainerContext<MockServerContainer> {

    private final MockServerClient client;

    public MockServerContainerContext(MockServerContainer container, MockServerClient client) {
        super(container);
        this.client = client;
    }

    public String getEndpoint() {
        return container.getEndpoint();
    }

    public MockServerClient getClient() {
        return client;
    }

    public void resetClient() {
        this.client.reset();
    }

}
