/*
 * Checks that ImmutableRedissonConfig copies a RedissonConfig's values at construction, ignores
 * later changes to the source, and throws UnsupportedOperationException from every setter.
 */
package io.ixmevo.swark.redisson;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Assert;
import org.junit.Test;

public class ImmutableRedissonConfigTest {

    @Test
    public void copyKeepsValuesAndRefusesEverySetter() {
        RedissonConfig source = new RedissonConfig().setHost("h").setPort(7000).setPrefix("app").setNettyThreads(4);
        RedissonConfig copy = new ImmutableRedissonConfig(source);
        // Changed after copying; the expected text still shows the original host.
        source.setHost("other");
        // Fields never set on the source show their defaults: cluster mode on, no SSL, a 10000
        // timeout and pool sizes 8 and 2. The password does not appear.
        Assert.assertEquals("RedissonConfig{host='h', port=7000, useClusterMode=true, useSSL=false, connectionTimeout=10000,"
                + " maxConnectionPoolSize=8, idleConnectionPoolSize=2, prefix=app, nettyThreads=4}", copy.toString());

        // Ten setters, including setPassword, which toString does not show.
        List<Consumer<RedissonConfig>> setters = Arrays.asList(c -> c.setHost("x"), c -> c.setPort(1),
                c -> c.setUseClusterMode(false), c -> c.setUseSSL(true), c -> c.setConnectionTimeout(1),
                c -> c.setMaxConnectionPoolSize(1), c -> c.setIdleConnectionPoolSize(1), c -> c.setPrefix("x"),
                c -> c.setNettyThreads(1), c -> c.setPassword("x"));
        for (Consumer<RedissonConfig> setter : setters) {
            try {
                setter.accept(copy);
                // The AssertionError from fail is not an UnsupportedOperationException, so it
                // escapes the catch and fails the test.
                Assert.fail("a setter changed the read-only copy: " + copy);
            } catch (UnsupportedOperationException expected) {
            }
        }
    }
}
