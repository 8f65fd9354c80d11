/*
 * Config for the Redis container. Its only state is the fixed container name, so every instance
 * equals every other.
 */
package io.ixmevo.swark.env.utils;

import java.util.Objects;

public class RedisContainerConfig extends ContainerConfig {

    static final String CONTAINER_NAME = "redis";

    /**
     * Container-side port; RedisContainerContext.getPort looks up the host port mapped to it.
     */
    static final int REDIS_PORT = 6379;

    static final RedisContainerConfig DEFAULT_CONFIG = new RedisContainerConfig();

    public RedisContainerConfig() {
        super(CONTAINER_NAME);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RedisContainerConfig that = (RedisContainerConfig) o;
        return Objects.equals(containerName, that.containerName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(containerName);
    }

}
