/*
 * Passes the Redis container context, assigned by the initializer on context refresh, to autowired
 * tests.
 */
package io.ixmevo.swark.cache.spring;

import io.ixmevo.swark.env.utils.RedisContainerContext;

import org.springframework.stereotype.Component;

@Component
public class TestContext {

    volatile RedisContainerContext redisContainerContext;

    public RedisContainerContext getRedisContainerContext() {
        return redisContainerContext;
    }
}
