/*
 * Freezes a RedissonConfig. The constructor copies the ten settings of a given config into this
 * instance, and every one of the ten base-class setters is overridden to throw
 * UnsupportedOperationException instead of assigning. Getters, hasPassword and toString are
 * inherited unchanged, so the copy can be passed to RedissonFactory.createRedisson like any other
 * config, while any later setter call fails loudly. Changes made to the source config after
 * construction do not reach the copy.
 */
package io.ixmevo.swark.redisson;

public class ImmutableRedissonConfig extends RedissonConfig {

    /**
     * The protected fields are assigned directly, which the shared package allows, because calling
     * the setters would hit these throwing overrides. The base-class defaults set first are all
     * overwritten, and nettyThreads alone is read through its getter. A null argument fails with
     * NullPointerException at the first read.
     */
    public ImmutableRedissonConfig(RedissonConfig redissonConfig) {
        this.host = redissonConfig.host;
        this.port = redissonConfig.port;
        this.useClusterMode = redissonConfig.useClusterMode;
        this.useSSL = redissonConfig.useSSL;
        this.connectionTimeout = redissonConfig.connectionTimeout;
        this.maxConnectionPoolSize = redissonConfig.maxConnectionPoolSize;
        this.idleConnectionPoolSize = redissonConfig.idleConnectionPoolSize;
        this.prefix = redissonConfig.prefix;
        this.nettyThreads = redissonConfig.getNettyThreads();
        this.password = redissonConfig.password;
    }

    @Override
    public RedissonConfig setHost(String host) {
        // Every setter ends this way, so a builder-style chain on a frozen config stops at its
        // first call.
        throw new UnsupportedOperationException("This Redisson config is read only!");
    }

    @Override
    public RedissonConfig setPort(int port) {
        throw new UnsupportedOperationException("This Redisson config is read only!");
    }

    @Override
    public RedissonConfig setUseClusterMode(boolean useClusterMode) {
        throw new UnsupportedOperationException("This Redisson config is read only!");
    }

    @Override
    public RedissonConfig setUseSSL(boolean useSSL) {
        throw new UnsupportedOperationException("This Redisson config is read only!");
    }

    @Override
    public RedissonConfig setConnectionTimeout(int connectionTimeout) {
        throw new UnsupportedOperationException("This Redisson config is read only!");
    }

    @Override
    public RedissonConfig setMaxConnectionPoolSize(int maxConnectionPoolSize) {
        throw new UnsupportedOperationException("This Redisson config is read only!");
    }

    @Override
    public RedissonConfig setIdleConnectionPoolSize(int idleConnectionPoolSize) {
        throw new UnsupportedOperationException("This Redisson config is read only!");
    }

    @Override
    public RedissonConfig setPrefix(String prefix) {
        throw new UnsupportedOperationException("This Redisson config is read only!");
    }

    @Override
    public RedissonConfig setNettyThreads(int nettyThreads) {
        throw new UnsupportedOperationException("This Redisson config is read only!");
    }

    @Override
    public RedissonConfig setPassword(String password) {
        throw new UnsupportedOperationException("This Redisson config is read only!");
    }
}
