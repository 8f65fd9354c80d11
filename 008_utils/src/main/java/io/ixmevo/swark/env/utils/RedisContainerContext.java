/*
 * Wraps a Redis container with a Redisson client. getPort returns the host port mapped to 6379,
 * and clearCache hands the client to EnvironmentManager.clearCache.
 */
package io.ixmevo.swark.env.utils;

import org.redisson.api.RedissonClient;
import org.testcontainers.containers.GenericContainer;

public class RedisContainerContext extends ContainerContext<GenericContainer> {

    private final RedissonClient redisson;

    public RedisContainerContext(GenericContainer redis, RedissonClient redisson) {
        super(redis);
        this.redisson = redisson;
    }

    public int getPort() {
        return container.getMappedPort(RedisContainerConfig.REDIS_PORT);
    }

    public RedissonClient getRedisson() {
        return redisson;
    }

    public void clearCache() {
        EnvironmentManager.clearCache(redisson);
    }

}
