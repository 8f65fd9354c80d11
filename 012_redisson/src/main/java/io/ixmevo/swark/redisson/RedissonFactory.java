/*
 * Turns a RedissonConfig into a running RedissonClient. createRedisson fills a Redisson Config
 * with the JSON codec, Netty thread count, pool sizes, timeout and optional password, choosing
 * cluster or single-server mode from the settings. It builds the node address with toUri from
 * "host:port". The client from org.redisson.Redisson.create is then wrapped in this package's
 * Redisson together with the configured prefix.
 */
package io.ixmevo.swark.redisson;

import org.redisson.api.RedissonClient;
import org.redisson.config.ClusterServersConfig;
import org.redisson.config.Config;
import org.redisson.config.SingleServerConfig;

public final class RedissonFactory {

    /**
     * A URL with at least this many colons is taken as an IPv6 address plus port; for example,
     * "::1:6379" has three.
     */
    private static final int MIN_IPV6_WITH_PORT_COLONS = 3;

    private RedissonFactory() {
    }


    private static String toUri(String url, boolean useSSL) {
        final String redisProtocol = useSSL ? "rediss" : "redis";

        String[] parts = url.split(":");

        // IPv6
        if (parts.length - 1 >= MIN_IPV6_WITH_PORT_COLONS) {
            String port = parts[parts.length - 1];
            String newPort = port.split("[^\\d]")[0];
            // Only the trailing ":<port>" is cut: a group of the address may equal the port.
            String host = url.substring(0, url.lastIndexOf(':'));
            return redisProtocol + "://" + host + ":" + newPort;
        }

        // IPv4 & hostnames
        String port = parts[parts.length - 1];
        String newPort = port.split("[^\\d]")[0];
        String host = url.replace(":" + port, "");
        return redisProtocol + "://" + host + ":" + newPort;
    }


    public static RedissonClient createRedisson(RedissonConfig redissonConfig) {
        Config config = new Config();

        config.setCodec(new ManagedJsonJacksonCodec());

        // Both branches set the Netty thread count on the top-level Config before picking the
        // server mode. In cluster mode the same pool limits apply to master and slave connections,
        // and the single host becomes one node address.
        if (redissonConfig.isUseClusterMode()) {
            ClusterServersConfig clusterServersConfig = config
                    .setNettyThreads(redissonConfig.getNettyThreads())
                    .useClusterServers()
                    .setMasterConnectionPoolSize(redissonConfig.getMaxConnectionPoolSize())
                    .setMasterConnectionMinimumIdleSize(redissonConfig.getIdleConnectionPoolSize())
                    .setSlaveConnectionPoolSize(redissonConfig.getMaxConnectionPoolSize())
                    .setSlaveConnectionMinimumIdleSize(redissonConfig.getIdleConnectionPoolSize())
                    .setConnectTimeout(redissonConfig.getConnectionTimeout())
                    .addNodeAddress(toUri(redissonConfig.getHost() + ":" + redissonConfig.getPort(),
                            redissonConfig.isUseSSL()));
            if (redissonConfig.hasPassword()) {
                clusterServersConfig.setPassword(redissonConfig.getPassword());
            }
        } else {
            SingleServerConfig singleServerConfig = config
                    .setNettyThreads(redissonConfig.getNettyThreads())
                    .useSingleServer()
                    .setConnectionPoolSize(redissonConfig.getMaxConnectionPoolSize())
                    .setConnectionMinimumIdleSize(redissonConfig.getIdleConnectionPoolSize())
                    .setConnectTimeout(redissonConfig.getConnectionTimeout())
                    .setAddress(toUri(redissonConfig.getHost() + ":" + redissonConfig.getPort(),
                            redissonConfig.isUseSSL()));
            if (redissonConfig.hasPassword()) {
                singleServerConfig.setPassword(redissonConfig.getPassword());
            }
        }

        // prefix is read as a field, which the shared package allows, so an
        // ImmutableRedissonConfig works here as well.
        return new Redisson(org.redisson.Redisson.create(config), redissonConfig.prefix);
    }

}
