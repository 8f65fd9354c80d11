// Part of the stand-in for the Docker Engine, which can't run here: it runs the Elasticsearch
// image's service as a local single-node Elasticsearch, from the Maven Central jars, in this JVM.
//
// Usage: ElasticsearchNode <host> <httpPort> <transportPort> <containerDir>
// The node logs JSON lines to stdout like the image does, among them {"message": "started"}.
// Environment variables named like settings (cluster.name, discovery.type, ...) are applied
// as settings, like the image's entrypoint does; xpack.* ones are skipped (these jars lack it).
package stubs.docker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.elasticsearch.common.logging.LogConfigurator;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.Environment;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

public class ElasticsearchNode {

    private static final Pattern SETTING_NAME = Pattern.compile("^[a-z0-9_]+\\.[a-z0-9_]+.*");

    private static final String LOG_CONFIG = String.join("\n",
            "status = error",
            "appender.console.type = Console",
            "appender.console.name = console",
            // The image's JSON lines, as a pattern so that the cluster name gets filled in.
            "appender.console.layout.type = PatternLayout",
            "appender.console.layout.alwaysWriteExceptions = false",
            "appender.console.layout.pattern = {\"type\": \"server\","
                    + " \"timestamp\": \"%d{yyyy-MM-dd'T'HH:mm:ss,SSSZZ}\", \"level\": \"%p\","
                    + " \"component\": \"%c{1.}\", \"cluster.name\": \"${sys:es.logs.cluster_name}\","
                    + " \"node.name\": \"%node_name\", \"message\": \"%enc{%m}{JSON}\""
                    + "%notEmpty{, %node_and_cluster_id }%exceptionAsJson }%n",
            "rootLogger.level = info",
            "rootLogger.appenderRef.console.ref = console",
            "");

    /** A node with the transport and HTTP plugin on the class path. */
    static class LocalNode extends Node {
        LocalNode(Environment environment) {
            super(environment, List.of(Netty4Plugin.class), true);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 4) {
            System.err.println("usage: ElasticsearchNode <host> <httpPort> <transportPort> <containerDir>");
            System.exit(2);
        }
        String host = args[0];
        Path home = Paths.get(args[3]).toAbsolutePath().resolve("usr/share/elasticsearch");
        Path config = home.resolve("config");
        for (String dir : new String[] {"config", "data", "logs", "modules", "plugins", "tmp"}) {
            Files.createDirectories(home.resolve(dir));
        }
        Files.writeString(config.resolve("log4j2.properties"), LOG_CONFIG);

        // What the distribution's JVM options would set, as long as nothing has read it yet.
        if (System.getProperty("java.locale.providers") == null) {
            System.setProperty("java.locale.providers", "SPI,COMPAT");
        }
        System.setProperty("java.io.tmpdir", home.resolve("tmp").toString());
        System.setProperty("log4j.shutdownHookEnabled", "false");
        System.setProperty("log4j2.disable.jmx", "true");
        System.setProperty("io.netty.noUnsafe", "true");
        System.setProperty("io.netty.noKeySetOptimization", "true");
        System.setProperty("io.netty.recycler.maxCapacityPerThread", "0");
        System.setProperty("io.netty.allocator.numDirectArenas", "0");

        Settings.Builder settings = Settings.builder()
                .put("cluster.name", "docker-cluster")
                .put("discovery.type", "single-node")
                .put("cluster.routing.allocation.disk.threshold_enabled", false);
        for (Map.Entry<String, String> env : System.getenv().entrySet()) {
            String name = env.getKey();
            if (SETTING_NAME.matcher(name).matches() && !name.startsWith("xpack.")) {
                settings.put(name, env.getValue());
            }
        }
        settings.put("network.host", host)
                .put("http.port", args[1])
                .put("transport.port", args[2])
                .put("path.home", home.toString())
                .put("path.data", home.resolve("data").toString())
                .put("path.logs", home.resolve("logs").toString());

        String hostname = System.getenv("HOSTNAME");
        String defaultNodeName = hostname == null || hostname.isEmpty() ? "node-" + host : hostname;
        Environment environment = InternalSettingsPreparer.prepareEnvironment(
                settings.build(), Collections.emptyMap(), config, () -> defaultNodeName);

        LogConfigurator.registerErrorListener();
        LogConfigurator.setNodeName(Node.NODE_NAME_SETTING.get(environment.settings()));
        LogConfigurator.configure(environment);

        CountDownLatch closed = new CountDownLatch(1);
        try {
            Node node = new LocalNode(environment);
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    node.close();
                    node.awaitClose(10, TimeUnit.SECONDS);
                } catch (Exception e) {
                    LogManager.getLogger(ElasticsearchNode.class).warn("closing the node failed", e);
                } finally {
                    closed.countDown();
                }
            }, "node-shutdown"));
            // Logs {"message": "started"} once HTTP and transport listen and the node is master.
            node.start();
        } catch (Throwable t) {
            // The node's threads would keep the JVM alive: exit, which closes a half-started node.
            LogManager.getLogger(ElasticsearchNode.class).error("the node failed to start", t);
            System.exit(1);
        }
        closed.await();
    }
}
