/*
 * Starts Docker test containers for Redis, MySQL, MariaDB, Elasticsearch, MockServer and
 * LocalStack, and wraps each one, with a client already connected where one is built, in a context
 * object. Each create method starts a fresh container that the caller then owns. Each getOrCreate
 * method caches contexts in one static map keyed by config, so calls with equal configs share one
 * container. Each close method removes one cached context and closes it, and destroy closes every
 * cached context. Containers are started with Testcontainers reuse requested.
 */
package io.ixmevo.swark.env.utils;

import io.ixmevo.swark.redisson.RedissonConfig;
import io.ixmevo.swark.redisson.RedissonFactory;
import io.ixmevo.swark.utils.ExceptionUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpHost;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.transport.client.PreBuiltTransportClient;
import org.mockserver.client.MockServerClient;
import org.redisson.api.RedissonClient;
import org.testcontainers.containers.GenericContainer;
import org.testcontainers.containers.MariaDBContainer;
import org.testcontainers.containers.MockServerContainer;
import org.testcontainers.containers.MySQLContainer;
import org.testcontainers.containers.localstack.LocalStackContainer;
import org.testcontainers.containers.wait.strategy.Wait;
import org.testcontainers.elasticsearch.ElasticsearchContainer;
import org.testcontainers.utility.DockerImageName;

public final class TestEnvironmentFactory {

    /**
     * Image references for each service; the MockServer and LocalStack ones are parsed into
     * DockerImageName because their container constructors are called with that type.
     */
    private static final String REDIS_DOCKER_IMAGE = "redis:5.0";

    private static final String ELASTICSEARCH_DOCKER_IMAGE = "docker.elastic.co/elasticsearch/elasticsearch:7.10.2";

    private static final String MYSQL_DOCKER_IMAGE = "mysql:5.7";

    private static final String MARIADB_DOCKER_IMAGE = "mariadb:10.10";

    private static final DockerImageName MOCKSERVER_DOCKER_IMAGE =
            DockerImageName.parse("mockserver/mockserver:mockserver-5.11.2");

    private static final DockerImageName LOCALSTACK_DOCKER_IMAGE =
            DockerImageName.parse("localstack/localstack:1.1.0");

    /**
     * Shared cache for all service kinds, keyed by config objects, so sharing depends on each
     * config class's equals and hashCode; filled only by getOrCreate methods, emptied by close
     * methods and destroy.
     */
    private static final Map<ContainerConfig, ContainerContext> containerMap = new ConcurrentHashMap<>();

    /**
     * Only static methods are used, so no instance is ever made.
     */
    private TestEnvironmentFactory() {
    }

    /* Redis functions */
    public static RedisContainerContext createRedis(RedisContainerConfig redisContainerConfig) {
        // Waiting for the listening port makes start() return only once Redis accepts TCP
        // connections on the exposed REDIS_PORT.
        GenericContainer redis = new GenericContainer(REDIS_DOCKER_IMAGE)
                .withExposedPorts(RedisContainerConfig.REDIS_PORT)
                .waitingFor(Wait.forListeningPort())
                .withReuse(true);
        redis.start();

        // Docker maps the container port to a random host port, which is known only after start();
        // getFirstMappedPort reads it for the first exposed port, here the only one, and the
        // client connects to it in single-server mode without SSL.
        RedissonConfig redissonConfig = new RedissonConfig()
                .setHost("localhost")
                .setPort(redis.getFirstMappedPort())
                .setUseClusterMode(false)
                .setUseSSL(false);
        RedissonClient redisson = RedissonFactory.createRedisson(redissonConfig);

        return new RedisContainerContext(redis, redisson);
    }

    public static RedisContainerContext createRedis() {
        return createRedis(RedisContainerConfig.DEFAULT_CONFIG);
    }

    /**
     * Double-checked lookup: the first get skips the lock when a context is cached; on a miss the
     * map is locked and checked again, so two threads asking for the same config start only one
     * container. Creation runs while the lock is held, so first-time creation for different
     * configs and service kinds waits in turn. If createRedis throws, nothing is stored and the
     * next call tries again.
     */
    public static RedisContainerContext getOrCreateRedis(RedisContainerConfig redisContainerConfig) {
        ContainerContext redisContainerContext = containerMap.get(redisContainerConfig);
        if (redisContainerContext == null) {
            synchronized (containerMap) {
                redisContainerContext = containerMap.get(redisContainerConfig);
                if (redisContainerContext == null) {
                    redisContainerContext = createRedis(redisContainerConfig);
                    containerMap.put(redisContainerConfig, redisContainerContext);
                }
            }
        }
        // The cast assumes the value under this config key was stored by this same method.
        return (RedisContainerContext) redisContainerContext;
    }

    public static RedisContainerContext getOrCreateRedis() {
        return getOrCreateRedis(RedisContainerConfig.DEFAULT_CONFIG);
    }

    /**
     * Removes before closing, so a later getOrCreateRedis with the same config starts a new
     * container. Returns false when nothing is cached, which includes a context made by
     * createRedis directly, because those are never added to the map.
     */
    public static boolean closeRedis(RedisContainerConfig redisContainerConfig) {
        ContainerContext redisContainerContext = containerMap.remove(redisContainerConfig);
        if (redisContainerContext != null) {
            redisContainerContext.close();
            return true;
        } else {
            return false;
        }
    }

    public static boolean closeRedis() {
        return closeRedis(RedisContainerConfig.DEFAULT_CONFIG);
    }

    /* /Redis functions */


    /* MySQL functions */
    public static MySQLContainerContext createMySQL(MySQLContainerConfig mySQLContainerConfig) {
        // Any Throwable from setup, such as a failure to start the container or to open the
        // connection, goes to ExceptionUtils.sneakyThrow, so the method declares no checked
        // exceptions; the trailing return null is reached only if that call returns normally.
        try {
            MySQLContainer mysql = new MySQLContainer(MYSQL_DOCKER_IMAGE) {

                @Override
                public String getJdbcUrl() {
                    return super.getJdbcUrl() + "?allowMultiQueries=true";
                }

            };
            // Null config fields leave the Testcontainers defaults in place, except the username,
            // which falls back to root.
            if (mySQLContainerConfig.getDatabaseName() != null) {
                mysql.withDatabaseName(mySQLContainerConfig.getDatabaseName());
            }
            if (mySQLContainerConfig.getUsername() != null) {
                mysql.withUsername(mySQLContainerConfig.getUsername());
            } else {
                mysql.withUsername("root");
            }
            if (mySQLContainerConfig.getPassword() != null) {
                mysql.withPassword(mySQLContainerConfig.getPassword());
            }
            mysql.withReuse(true);
            mysql.start();

            // The connection is opened only after start() and is kept in the context, so callers
            // get a live JDBC connection to the configured database.
            Connection connection = mysql.createConnection("");
            MySQLContainerContext mySQLContainerContext = new MySQLContainerContext(mysql, connection);
            // The script transformer is carried over from the config as given, including null.
            mySQLContainerContext.setScriptTransformer(mySQLContainerConfig.getScriptTransformer());

            return mySQLContainerContext;
        } catch (Throwable t) {
            ExceptionUtils.sneakyThrow(t);
        }

        return null;
    }

    public static MySQLContainerContext createMySQL() {
        return createMySQL(MySQLContainerConfig.DEFAULT_CONFIG);
    }

    /**
     * Same double-checked caching as getOrCreateRedis, keyed by the MySQL config.
     */
    public static MySQLContainerContext getOrCreateMySQL(MySQLContainerConfig mySQLContainerConfig) {
        ContainerContext mySQLContainerContext = containerMap.get(mySQLContainerConfig);
        if (mySQLContainerContext == null) {
            synchronized (containerMap) {
                mySQLContainerContext = containerMap.get(mySQLContainerConfig);
                if (mySQLContainerContext == null) {
                    mySQLContainerContext = createMySQL(mySQLContainerConfig);
                    containerMap.put(mySQLContainerConfig, mySQLContainerContext);
                }
            }
        }
        return (MySQLContainerContext) mySQLContainerContext;
    }

    public static MySQLContainerContext getOrCreateMySQL() {
        return getOrCreateMySQL(MySQLContainerConfig.DEFAULT_CONFIG);
    }

    /**
     * Removes, then closes; returns false if this config has no cached context.
     */
    public static boolean closeMySQL(MySQLContainerConfig mySQLContainerConfig) {
        ContainerContext mySQLContainerContext = containerMap.remove(mySQLContainerConfig);
        if (mySQLContainerContext != null) {
            mySQLContainerContext.close();
            return true;
        } else {
            return false;
        }
    }

    public static boolean closeMySQL() {
        return closeMySQL(MySQLContainerConfig.DEFAULT_CONFIG);
    }
    /* /MySQL functions */


    /* MariaDB functions */

    public static MariaDBContainerContext createMariaDB(MariaDBContainerConfig mariaDBContainerConfig) {
        try {
            // Same JDBC URL override as MySQL, so MariaDB connections also accept multi-statement
            // scripts.
            MariaDBContainer mariaDB = new MariaDBContainer(MARIADB_DOCKER_IMAGE) {

                @Override
                public String getJdbcUrl() {
                    return super.getJdbcUrl() + "?allowMultiQueries=true";
                }

            };
            if (mariaDBContainerConfig.getDatabaseName() != null) {
                mariaDB.withDatabaseName(mariaDBContainerConfig.getDatabaseName());
            }
            // Unlike MySQL there is no root fallback, so a null username keeps the MariaDB
            // container's default user.
            if (mariaDBContainerConfig.getUsername() != null) {
                mariaDB.withUsername(mariaDBContainerConfig.getUsername());
            }
            if (mariaDBContainerConfig.getPassword() != null) {
                mariaDB.withPassword(mariaDBContainerConfig.getPassword());
            }
            mariaDB.withReuse(true);
            mariaDB.start();

            // The connection is opened only after start(), so it points at the running container
            // with the configured database and credentials.
            Connection connection = mariaDB.createConnection("");
            MariaDBContainerContext mariaDBContainerContext =
                    new MariaDBContainerContext(mariaDB, connection);
            mariaDBContainerContext.setScriptTransformer(mariaDBContainerConfig.getScriptTransformer());

            return mariaDBContainerContext;
        } catch (Throwable t) {
            ExceptionUtils.sneakyThrow(t);
        }

        return null;
    }

    public static MariaDBContainerContext createMariaDB() {
        return createMariaDB(MariaDBContainerConfig.DEFAULT_CONFIG);
    }

    /**
     * Same double-checked caching as getOrCreateRedis, keyed by the MariaDB config.
     */
    public static MariaDBContainerContext getOrCreateMariaDB(MariaDBContainerConfig mariaDBContainerConfig) {
        ContainerContext mariaDBContainerContext = containerMap.get(mariaDBContainerConfig);
        if (mariaDBContainerContext == null) {
            synchronized (containerMap) {
                mariaDBContainerContext = containerMap.get(mariaDBContainerConfig);
                if (mariaDBContainerContext == null) {
                    mariaDBContainerContext = createMariaDB(mariaDBContainerConfig);
                    containerMap.put(mariaDBContainerConfig, mariaDBContainerContext);
                }
            }
        }
        return (MariaDBContainerContext) mariaDBContainerContext;
    }

    public static MariaDBContainerContext getOrCreateMariaDB() {
        return getOrCreateMariaDB(MariaDBContainerConfig.DEFAULT_CONFIG);
    }

    /**
     * Removes, then closes; returns false if this config has no cached context.
     */
    public static boolean closeMariaDB(MariaDBContainerConfig mariaDBContainerConfig) {
        ContainerContext mariaDBContainerContext = containerMap.remove(mariaDBContainerConfig);
        if (mariaDBContainerContext != null) {
            mariaDBContainerContext.close();
            return true;
        } else {
            return false;
        }
    }

    public static boolean closeMariaDB() {
        return closeMariaDB(MariaDBContainerConfig.DEFAULT_CONFIG);
    }

    /* /MariaDB functions */


    /* ES functions */

    private static RestClient createRestClient(ElasticsearchContainer elasticsearchContainer) {
        // The REST client targets the container's HTTP host address with a 2000 ms socket timeout,
        // so a request that waits more than two seconds for response data fails instead of
        // hanging. The config callback must return the builder it was given.
        return RestClient.builder(HttpHost.create(elasticsearchContainer.getHttpHostAddress()))
                .setRequestConfigCallback(requestConfigBuilder -> {
                    requestConfigBuilder.setSocketTimeout(2000);
                    return requestConfigBuilder;
                })
                .build();
    }

    private static TransportClient createTransportClient(ElasticsearchContainer elasticsearchContainer)
            throws IOException {
        // Ignoring the cluster name lets the transport client connect to the node even though the
        // client settings name no cluster.
        Settings settings = Settings.builder()
                .put("client.transport.ignore_cluster_name", true)
                .build();

        // Connects over the native transport protocol to localhost at the host port mapped to
        // ES_TRANSPORT_PORT. InetAddress.getByName can throw UnknownHostException, an IOException,
        // which is why the method declares IOException.
        return new PreBuiltTransportClient(settings)
                .addTransportAddress(new TransportAddress(
                        InetAddress.getByName("localhost"),
                        elasticsearchContainer.getMappedPort(ElasticsearchContainerConfig.ES_TRANSPORT_PORT)));
    }

    public static ElasticsearchContainerContext createElasticsearch(
            ElasticsearchContainerConfig elasticsearchContainerConfig) {
        try {
            // Set before any client is built: it stops the Elasticsearch client from setting
            // Netty's available-processors count, which Netty accepts only once per JVM, so
            // building more than one transport client in a test run does not fail.
            System.setProperty("es.set.netty.runtime.available.processors", "false");

            ElasticsearchContainer elasticsearch =
                    new ElasticsearchContainer(ELASTICSEARCH_DOCKER_IMAGE)
                            .withReuse(true);
            elasticsearch.start();

            // Both clients are built after start() because the mapped ports exist only then; they
            // share the container's lifetime through the returned context.
            RestClient restClient = createRestClient(elasticsearch);
            TransportClient transportClient = createTransportClient(elasticsearch);

            return new ElasticsearchContainerContext(elasticsearch, restClient, transportClient);
        } catch (Throwable t) {
            ExceptionUtils.sneakyThrow(t);
        }

        return null;
    }

    public static ElasticsearchContainerContext createElasticsearch() {
        return createElasticsearch(ElasticsearchContainerConfig.DEFAULT_CONFIG);
    }

    /**
     * Same double-checked caching as getOrCreateRedis, keyed by the Elasticsearch config.
     */
    public static ElasticsearchContainerContext getOrCreateElasticsearch(
            ElasticsearchContainerConfig elasticsearchContainerConfig) {
        ContainerContext elasticsearchContainerContext = containerMap.get(elasticsearchContainerConfig);
        if (elasticsearchContainerContext == null) {
            synchronized (containerMap) {
                elasticsearchContainerContext = containerMap.get(elasticsearchContainerConfig);
                if (elasticsearchContainerContext == null) {
                    elasticsearchContainerContext = createElasticsearch(elasticsearchContainerConfig);
                    containerMap.put(elasticsearchContainerConfig, elasticsearchContainerContext);
                }
            }
        }
        return (ElasticsearchContainerContext) elasticsearchContainerContext;
    }

    public static ElasticsearchContainerContext getOrCreateElasticsearch() {
        return getOrCreateElasticsearch(ElasticsearchContainerConfig.DEFAULT_CONFIG);
    }

    /**
     * Removes, then closes; returns false if this config has no cached context.
     */
    public static boolean closeElasticsearch(ElasticsearchContainerConfig elasticsearchContainerConfig) {
        ContainerContext elasticsearchContainerContext = containerMap.remove(elasticsearchContainerConfig);
        if (elasticsearchContainerContext != null) {
            elasticsearchContainerContext.close();
            return true;
        } else {
            return false;
        }
    }

    public static boolean closeElasticsearch() {
        return closeElasticsearch(ElasticsearchContainerConfig.DEFAULT_CONFIG);
    }

    /* /ES functions */


    /* MockServer functions */

    public static MockServerContainerContext createMockServer(MockServerContainerConfig mockServerContainerConfig) {
        // The config's fields are not read; every call starts the same image with
        // MockServerContainerConfig.PORT exposed.
        MockServerContainer container = new MockServerContainer(MOCKSERVER_DOCKER_IMAGE)
                .withReuse(true)
                .withExposedPorts(MockServerContainerConfig.PORT);
        container.start();
        // The client is built from the container's host and mapped server port, so expectations it
        // sets go to this container.
        MockServerClient client =
                new MockServerClient(container.getHost(), container.getServerPort());

        return new MockServerContainerContext(container, client);
    }

    public static MockServerContainerContext createMockServer() {
        return createMockServer(MockServerContainerConfig.DEFAULT_CONFIG);
    }

    /**
     * Same double-checked caching as getOrCreateRedis, keyed by the MockServer config.
     */
    public static MockServerContainerContext getOrCreateMockServer(
            MockServerContainerConfig mockServerContainerConfig) {
        ContainerContext mockServerContainerContext = containerMap.get(mockServerContainerConfig);
        if (mockServerContainerContext == null) {
            synchronized (containerMap) {
                mockServerContainerContext = containerMap.get(mockServerContainerConfig);
                if (mockServerContainerContext == null) {
                    mockServerContainerContext = createMockServer(mockServerContainerConfig);
                    containerMap.put(mockServerContainerConfig, mockServerContainerContext);
                }
            }
        }
        return (MockServerContainerContext) mockServerContainerContext;
    }

    public static MockServerContainerContext getOrCreateMockServer() {
        return getOrCreateMockServer(MockServerContainerConfig.DEFAULT_CONFIG);
    }

    /**
     * Removes, then closes; returns false if this config has no cached context.
     */
    public static boolean closeMockServer(MockServerContainerConfig mockServerContainerConfig) {
        ContainerContext mockServerContainerContext = containerMap.remove(mockServerContainerConfig);
        if (mockServerContainerContext != null) {
            mockServerContainerContext.close();
            return true;
        } else {
            return false;
        }
    }

    public static boolean closeMockServer() {
        return closeMockServer(MockServerContainerConfig.DEFAULT_CONFIG);
    }

    /* /MockServer functions */


    /* LocalStack functions */

    public static LocalStackContainerContext createLocalStack(
            LocalStackContainerConfig localStackContainerConfig) {
        // The config's service list is turned into an array for withServices; an empty list passes
        // no services at all.
        LocalStackContainer container =
                new LocalStackContainer(LOCALSTACK_DOCKER_IMAGE)
                        .withExposedPorts(LocalStackContainerConfig.PORT)
                        .withReuse(true)
                        .withServices(
                                localStackContainerConfig.getServices()
                                        .toArray(new LocalStackContainer.Service[0]));
        container.start();

        // No client is built here; the context wraps only the started container.
        return new LocalStackContainerContext(container);
    }

    /**
     * Same double-checked caching as getOrCreateRedis, keyed by the LocalStack config.
     */
    public static LocalStackContainerContext getOrCreateLocalStack(
            LocalStackContainerConfig localStackContainerConfig) {
        ContainerContext localStackContainerContext = containerMap.get(localStackContainerConfig);
        if (localStackContainerContext == null) {
            synchronized (containerMap) {
                localStackContainerContext = containerMap.get(localStackContainerConfig);
                if (localStackContainerContext == null) {
                    localStackContainerContext = createLocalStack(localStackContainerConfig);
                    containerMap.put(localStackContainerConfig, localStackContainerContext);
                }
            }
        }
        return (LocalStackContainerContext) localStackContainerContext;
    }

    /**
     * Builds a config from the given services in the given order; whether two calls share a cached
     * container depends on how LocalStackContainerConfig compares its lists.
     */
    public static LocalStackContainerContext getOrCreateLocalStack(LocalStackContainer.Service... services) {
        return getOrCreateLocalStack(new LocalStackContainerConfig(Arrays.asList(services)));
    }

    public static LocalStackContainerContext getOrCreateLocalStack() {
        return getOrCreateLocalStack(LocalStackContainerConfig.DEFAULT_CONFIG);
    }

    /**
     * Removes, then closes; returns false if this config has no cached context.
     */
    public static boolean closeLocalStack(LocalStackContainerConfig localStackContainerConfig) {
        ContainerContext localStackContainerContext = containerMap.remove(localStackContainerConfig);
        if (localStackContainerContext != null) {
            localStackContainerContext.close();
            return true;
        } else {
            return false;
        }
    }

    public static boolean closeLocalStack() {
        return closeLocalStack(LocalStackContainerConfig.DEFAULT_CONFIG);
    }

    /* /LocalStack functions */


    public static void destroy() {
        // Goes over the map without taking its lock. The ConcurrentHashMap iterator throws no
        // ConcurrentModificationException, but an entry added by another thread during the loop
        // may or may not be visited.
        Iterator<Map.Entry<ContainerConfig, ContainerContext>> iter =
                containerMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<ContainerConfig, ContainerContext> entry = iter.next();
            ContainerContext  containerContext = entry.getValue();
            // Each context is closed before its entry is removed, so if close throws, the loop
            // stops and that entry and any not yet visited stay cached.
            containerContext.close();
            iter.remove();
        }
    }

}
