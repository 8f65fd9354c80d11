/*
 * Config for the MockServer container. Its only state is the fixed container name, so all
 * instances compare equal and hash alike, and DEFAULT_CONFIG is just a shared instance.
 */
package io.ixmevo.swark.env.utils;

import java.util.Objects;

public class MockServerContainerConfig extends ContainerConfig {

    static final String CONTAINER_NAME = "mockserver/mockserver";

    static final int PORT = 1080;

    static final MockServerContainerConfig DEFAULT_CONFIG = new MockServerContainerConfig();

    public MockServerContainerConfig() {
        super(CONTAINER_NAME);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MockServerContainerConfig that = (MockServerContainerConfig) o;
        return Objects.equals(containerName, that.containerName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(containerName);
    }

}
