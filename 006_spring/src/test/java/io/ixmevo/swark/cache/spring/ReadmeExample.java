/*
 * Wires CacheConfiguration with a local tier over the shared Redis, then reads the MariaDB version
 * through Cache.get with a value loader. The loader queries through a monitored JdbcTemplate, so
 * the database is queried only on a miss. The active context's info is printed afterwards, so
 * cache and JDBC metrics appear side by side.
 */
package io.ixmevo.swark.cache.spring;

import io.ixmevo.swark.env.utils.TestEnvironmentFactory;
import io.ixmevo.swark.jdbc.spring.monitoring.MonitoredJdbcTemplate;
import io.ixmevo.swark.monitoring.ExecutionContext;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.testcontainers.containers.MariaDBContainer;

/**
 * The README's example: a cached database lookup whose metrics land in the active execution
 * context. Run it with the test environment's Redis and MariaDB (see the README).
 */
public class ReadmeExample {

    /**
     * Lets the example run as a JUnit test as well as from main.
     */
    @Test
    public void run() {
        main(new String[0]);
    }

    public static void main(String[] args) {
        int redisPort = TestEnvironmentFactory.getOrCreateRedis().getPort();
        MariaDBContainer<?> mariaDB = TestEnvironmentFactory.getOrCreateMariaDB().getContainer();

        AnnotationConfigApplicationContext spring = new AnnotationConfigApplicationContext();
        // The container is a single Redis node, so cluster mode is off, and the port comes from
        // the running container.
        spring.getEnvironment().getPropertySources().addFirst(new MapPropertySource("redis", Map.of(
                "redis.url", "localhost", "redis.port", redisPort, "redis.useClusterMode", false,
                "redis.localCache.enabled", true)));
        spring.register(CacheConfiguration.class);
        spring.refresh();

        Cache versions = spring.getBean(CacheManager.class).getCache("versions");
        MonitoredJdbcTemplate db = new MonitoredJdbcTemplate(new DriverManagerDataSource(
                mariaDB.getJdbcUrl(), mariaDB.getUsername(), mariaDB.getPassword()));

        ExecutionContext.setActive(new ExecutionContext());
        try {
            // Only the first of the three passes finds no entry and runs the query; the other two
            // are served from the cache.
            for (int i = 0; i < 3; i++) {
                System.out.println("MariaDB " + versions.get("db",
                        () -> db.queryForObject("SELECT VERSION()", String.class)));
            }
            // TreeMap sorts the metric keys for readable output.
            System.out.println(new TreeMap<>(ExecutionContext.getActive().getAllExecutionInfo()));
        } finally {
            ExecutionContext.removeActive();
            spring.close();
        }
    }

}
