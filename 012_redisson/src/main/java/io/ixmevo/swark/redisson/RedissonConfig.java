/*
 * Holds mutable settings for a Redis connection made with Redisson: host and port, cluster or
 * single-server mode, TLS, connect timeout, pool sizes, a prefix, Netty thread count and password.
 * Each setter assigns one field and returns this, so calls can be chained.
 * RedissonFactory.createRedisson reads the values through the getters, except prefix, which it
 * reads as a field. The fields are protected so that ImmutableRedissonConfig, in the same package,
 * can copy them directly.
 */
package io.ixmevo.swark.redisson;

@SuppressWarnings({"unused", "WeakerAccess"})
public class RedissonConfig {

    public static final int DEFAULT_REDIS_PORT = 6379;
    public static final int DEFAULT_CONNECTION_TIMEOUT = 10000;
    public static final int DEFAULT_MAX_CONNECTION_POOL_SIZE = 8;

    protected String host;
    protected int port = DEFAULT_REDIS_PORT;
    // Cluster mode is the default; set it to false to get a single-server client from the factory.
    protected boolean useClusterMode = true;
    protected boolean useSSL = false;
    protected int connectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
    protected int maxConnectionPoolSize = DEFAULT_MAX_CONNECTION_POOL_SIZE;
    // This becomes the minimum idle size of every pool the factory configures, master and slave
    // alike in cluster mode.
    protected int idleConnectionPoolSize = 2;
    protected String prefix;
    // It is passed unchanged to Redisson's Config.setNettyThreads in both modes.
    protected int nettyThreads = 0;
    protected String password;

    public String getHost() {
        return host;
    }

    public RedissonConfig setHost(String host) {
        this.host = host;
        return this;
    }

    public int getPort() {
        return port;
    }

    public RedissonConfig setPort(int port) {
        this.port = port;
        return this;
    }

    public boolean isUseClusterMode() {
        return useClusterMode;
    }

    public RedissonConfig setUseClusterMode(boolean useClusterMode) {
        this.useClusterMode = useClusterMode;
        return this;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public RedissonConfig setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
        return this;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public RedissonConfig setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
        return this;
    }

    public int getMaxConnectionPoolSize() {
        return maxConnectionPoolSize;
    }

    public RedissonConfig setMaxConnectionPoolSize(int maxConnectionPoolSize) {
        this.maxConnectionPoolSize = maxConnectionPoolSize;
        return this;
    }

    public int getIdleConnectionPoolSize() {
        return idleConnectionPoolSize;
    }

    public RedissonConfig setIdleConnectionPoolSize(int idleConnectionPoolSize) {
        this.idleConnectionPoolSize = idleConnectionPoolSize;
        return this;
    }

    public String getPrefix() {
        return prefix;
    }

    public RedissonConfig setPrefix(String prefix) {
        this.prefix = prefix;
        return this;
    }

    public int getNettyThreads() {
        return nettyThreads;
    }

    public RedissonConfig setNettyThreads(int nettyThreads) {
        this.nettyThreads = nettyThreads;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public RedissonConfig setPassword(String password) {
        this.password = password;
        return this;
    }

    // An empty string counts as no password, so the factory then skips setPassword altogether.
    public boolean hasPassword() {
        return password != null && !password.isEmpty();
    }

    // The password is left out, while every other field is shown.
    @Override
    public String toString() {
        return "RedissonConfig{" +
                "host='" + host + '\'' +
                ", port=" + port +
                ", useClusterMode=" + useClusterMode +
                ", useSSL=" + useSSL +
                ", connectionTimeout=" + connectionTimeout +
                ", maxConnectionPoolSize=" + maxConnectionPoolSize +
                ", idleConnectionPoolSize=" + idleConnectionPoolSize +
                ", prefix=" + prefix +
                ", nettyThreads=" + nettyThreads +
                '}';
    }

}
