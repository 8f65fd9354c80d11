/*
 * Prepares test environments by running script files against a JDBC database and an Elasticsearch
 * cluster, by emptying a Redis server through Redisson, and by downloading remote files. The
 * default script directories are read once, when the class loads, from swark-env.properties files
 * found by walking up from the working directory. DB and ES script text is split into pieces on
 * the "-- ## --" marker. DB pieces run as SQL statements in one transaction. ES pieces are parsed
 * into an HTTP verb, an endpoint and a JSON body, and each is sent on its own.
 */
package io.ixmevo.swark.env.utils;

import io.ixmevo.swark.utils.ExceptionUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.admin.indices.refresh.RefreshRequest;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.transport.TransportClient;
import org.redisson.api.RedissonClient;

public final class EnvironmentManager {

    private static final Logger LOGGER = LogManager.getLogger(EnvironmentManager.class);

    private static final String PROP_FILE_NAME = "swark-env.properties";

    /**
     * These are the default directories for the overloads that take no directory argument; each
     * ends with the path separator, or is null if loading failed.
     */
    private static final String DB_SCRIPTS_DIR;
    private static final String ES_SCRIPTS_DIR;

    static {
        String dbScriptsDir = null;
        String esScriptsDir = null;
        try {
            Map<String, String> props = getEnvProps();
            dbScriptsDir = props.get("env.db.scripts.dir");
            // A missing property makes this call throw, so the catch logs it and the directory
            // stays null; a found DB property followed by a missing ES one leaves only
            // ES_SCRIPTS_DIR null.
            if (!dbScriptsDir.endsWith(File.separator)) {
                dbScriptsDir = dbScriptsDir + File.separator;
            }
            esScriptsDir = props.get("env.es.scripts.dir");
            if (!esScriptsDir.endsWith(File.separator)) {
                esScriptsDir = esScriptsDir + File.separator;
            }
        } catch (Throwable t) {
            LOGGER.error("Unable to get environment properties", t);
        }

        DB_SCRIPTS_DIR = dbScriptsDir;
        ES_SCRIPTS_DIR = esScriptsDir;
    }

    private EnvironmentManager() {

    }

    /**
     * Checks every directory from the working directory up to the root for the properties file and
     * merges all the files it finds into one map.
     */
    private static Map<String, String> getEnvProps() throws IOException {
        Map<String, String> properties = new HashMap<>();
        String cwd = System.getProperty("user.dir");
        String dir = cwd;
        while (true) {
            String propFilePath = dir + File.separator + PROP_FILE_NAME;
            File propFile = new File(propFilePath);
            if (propFile.exists()) {
                Properties props = new Properties();
                try (InputStream in = new FileInputStream(propFile)) {
                    props.load(in);
                }
                for (String propName : props.stringPropertyNames()) {
                    String propValue = props.getProperty(propName);
                    if (propValue != null) {
                        // ${cwd} becomes the starting directory and ${dir} the directory that
                        // holds this file, so paths in the file can be relative to either one.
                        propValue = propValue.replace("${cwd}", cwd);
                        propValue = propValue.replace("${dir}", dir);

                        // putIfAbsent keeps the first value found, so a file nearer the working
                        // directory overrides the same property in its parent directories.
                        properties.putIfAbsent(propName, propValue);
                    }
                }
            }
            // With the separator "/" and a start of /a/b, the loop checks /a/b, then /a, then ""
            // (the path becomes /swark-env.properties), and then lastIndexOf returns -1 and the
            // loop stops.
            int idx = dir.lastIndexOf(File.separator);
            if (idx < 0) {
                break;
            } else {
                dir = dir.substring(0, idx);
            }
        }

        return properties;
    }

    /**
     * Adds a separator to the directory if needed, and throws IOException when the file is absent,
     * unlike the class-loader overloads.
     */
    public static void loadAndRunDBScripts(Connection connection, String scriptsFileDir, String scriptsFileName,
                                           ScriptTransformer scriptTransformer) throws IOException, SQLException {
        if (!scriptsFileDir.endsWith(File.separator)) {
            scriptsFileDir = scriptsFileDir + File.separator;
        }
        String scriptsFilePath = scriptsFileDir + scriptsFileName;

        File scriptFile = new File(scriptsFilePath);
        if (!scriptFile.exists()) {
            throw new IOException("No script file could be found at " + scriptsFilePath);
        }

        InputStream is = new FileInputStream(scriptFile);

        doLoadAndRunDBScripts(connection, is, scriptsFileName, scriptTransformer);

    }

    public static void loadAndRunDBScripts(Connection connection, String scriptsFileName,
                                           ScriptTransformer scriptTransformer) throws IOException, SQLException {
        // Requires DB_SCRIPTS_DIR to have been set from the properties files.
        loadAndRunDBScripts(connection, DB_SCRIPTS_DIR, scriptsFileName, scriptTransformer);
    }

    public static void loadAndRunDBScripts(Connection connection, String scriptsFileName) throws IOException, SQLException {
        loadAndRunDBScripts(connection, DB_SCRIPTS_DIR, scriptsFileName, null);
    }

    public static void loadAndRunDBScripts(Connection connection, String scriptsFileDir, String scriptsFileName)
            throws IOException, SQLException {
        loadAndRunDBScripts(connection, scriptsFileDir, scriptsFileName, null);
    }

    public static void loadAndRunDBScripts(Connection connection, ClassLoader classLoader, String scriptsFileName,
                                           ScriptTransformer scriptTransformer) throws IOException, SQLException {
        // For a missing resource this returns null, and the method then returns without running
        // anything or reporting it.
        InputStream is = classLoader.getResourceAsStream(scriptsFileName);
        if (is != null) {
            doLoadAndRunDBScripts(connection, is, scriptsFileName, scriptTransformer);
        }
    }

    public static void loadAndRunDBScripts(Connection connection, ClassLoader classLoader, String scriptsFileName) throws IOException, SQLException {
        loadAndRunDBScripts(connection, classLoader, scriptsFileName,null);
    }

    /**
     * Runs every piece of the stream, in order, on one connection, and restores the connection's
     * auto-commit mode afterwards.
     */
    private static void doLoadAndRunDBScripts(Connection connection, InputStream is, String scriptsFileName,
                                              ScriptTransformer scriptTransformer) throws IOException, SQLException {
        String[] scripts;
        // The stream is closed here, for every caller that opened it.
        try (is) {
            // A text of "A;\n-- ## --\nB;" splits into "A;\n" and "\nB;", and each piece is
            // trimmed before it runs.
            scripts = IOUtils.toString(is).split("-- ## --");
        }

        boolean autoCommit = connection.getAutoCommit();
        // With auto-commit off, the pieces commit together at the end instead of one by one.
        connection.setAutoCommit(false);
        try {
            for (String script: scripts) {
                script = script.trim();
                if (scriptTransformer != null) {
                    // The transformer gets the file name and the trimmed piece, and returns the
                    // text that is actually executed.
                    script = scriptTransformer.transform(scriptsFileName, script);
                }
                try (Statement statement = connection.createStatement()) {
                    statement.execute(script);
                }
            }
            connection.commit();
        } catch (Throwable t) {
            // Any failure, including one from the transformer, rolls back the uncommitted work and
            // is passed on through ExceptionUtils.sneakyThrow.
            connection.rollback();
            ExceptionUtils.sneakyThrow(t);
        } finally {
            connection.setAutoCommit(autoCommit);
        }
    }

    /**
     * Runs create-tables.sql from DB_SCRIPTS_DIR; clearDB and dropDB below do the same with
     * clear-tables.sql and drop-tables.sql.
     */
    public static void initDB(Connection connection, ScriptTransformer scriptTransformer) throws IOException, SQLException {
        loadAndRunDBScripts(connection, "create-tables.sql", scriptTransformer);
    }

    public static void initDB(Connection connection) throws IOException, SQLException {
        initDB(connection, null);
    }

    public static void clearDB(Connection connection, ScriptTransformer scriptTransformer) throws IOException, SQLException {
        loadAndRunDBScripts(connection, "clear-tables.sql", scriptTransformer);
    }

    public static void clearDB(Connection connection) throws IOException, SQLException {
        clearDB(connection, null);
    }

    public static void dropDB(Connection connection, ScriptTransformer scriptTransformer) throws IOException, SQLException {
        loadAndRunDBScripts(connection, "drop-tables.sql", scriptTransformer);
    }

    public static void dropDB(Connection connection) throws IOException, SQLException {
        dropDB(connection, null);
    }

    public static void clearCache(RedissonClient redisson) {
        // FLUSHALL removes every key in every database of the connected Redis server.
        redisson.getKeys().flushall();
    }

    public static void loadAndRunAllESScripts(RestClient restClient, String scriptsFileDir) throws IOException {
        doLoadAndRunESAllScripts(restClient, scriptsFileDir);
    }

    /**
     * Walks into subdirectories recursively and runs only the files whose names end in .json.
     */
    private static void doLoadAndRunESAllScripts(RestClient restClient, String scriptsFileDir) throws IOException {
        File root = new File(scriptsFileDir);
        File[] list = root.listFiles();
        // listFiles returns null when the path is not a readable directory, so nothing runs; the
        // order of the files it returns is not defined.
        if (list == null) return;
        for (File f : list) {
            if (f.isDirectory()) {
                doLoadAndRunESAllScripts(restClient, f.getAbsolutePath());
            } else if (f.getName().endsWith(".json")) {
                doLoadAndRunESScripts(restClient, new FileInputStream(f));
            }
        }
    }

    public static void loadAndRunESScripts(RestClient restClient, List<File> scriptFiles) throws IOException {
        // Files run in list order; a missing file makes FileInputStream throw
        // FileNotFoundException before any later file runs.
        for (File file : scriptFiles) {
            doLoadAndRunESScripts(restClient, new FileInputStream(file));
        }
    }

    public static void loadAndRunESScripts(RestClient restClient, String scriptsFileName) throws IOException, SQLException {
        // Requires ES_SCRIPTS_DIR to have been set from the properties files.
        loadAndRunESScripts(restClient, ES_SCRIPTS_DIR, scriptsFileName);
    }

    public static void loadAndRunESScripts(RestClient restClient, String scriptsFileDir, String scriptsFileName)
            throws IOException {
        if (!scriptsFileDir.endsWith(File.separator)) {
            scriptsFileDir = scriptsFileDir + File.separator;
        }
        String scriptsFilePath = scriptsFileDir + scriptsFileName;

        File scriptFile = new File(scriptsFilePath);
        if (!scriptFile.exists()) {
            throw new IOException("No script file could be found at " + scriptsFilePath);
        }

        InputStream is = new FileInputStream(scriptFile);

        doLoadAndRunESScripts(restClient, is);
    }

    /**
     * A resource missing from the class loader is silently skipped, as for the DB scripts.
     */
    public static void loadAndRunESScripts(RestClient restClient, ClassLoader classLoader, String scriptsFileName) throws IOException {
        InputStream is = classLoader.getResourceAsStream(scriptsFileName);

        if (is != null) {
            doLoadAndRunESScripts(restClient, is);
        }
    }

    private static void doLoadAndRunESScripts(RestClient restClient, InputStream is) throws IOException {
        String[] scripts;
        // The stream is closed here, for every caller that opened it.
        try (is) {
            scripts = IOUtils.toString(is).split("-- ## --");
        }
        // A piece of "PUT _template/t\n{...}" matches with PUT as the verb, _template/t as the
        // endpoint and "{...}" as the body; DOTALL lets the body span several lines.
        Pattern scriptsPattern = Pattern.compile("\\s*(PUT|POST|REMOVE)\\s+([^\\n]+)\\n(.*)$", Pattern.DOTALL);
        for (String script: scripts) {
            Matcher scriptMatcher = scriptsPattern.matcher(script);
            // A piece that does not start with a verb line, such as an empty piece or one with a
            // leading comment, is skipped without notice.
            if (!scriptMatcher.matches()) {
                continue;
            }
            String requestType = scriptMatcher.group(1);
            String endpoint = scriptMatcher.group(2);
            String templateJson = scriptMatcher.group(3);
            if (requestType == null || endpoint == null) {
                continue;
            }
            try {
                // A leading slash is added here, so "_template/t" is sent to /_template/t.
                sendCommand(restClient, requestType.trim(), '/' + endpoint.trim(), templateJson);
            } catch (Exception e) {
                // A failed command is only logged, so the later pieces still run and the caller
                // gets no exception.
                LOGGER.error("Unable to send command to ES: " + e.getMessage());
            }
        }
    }

    private static void sendCommand(RestClient restClient, String requestType, String endPoint, String templateJson)
            throws IOException {
        Map<String, String> params = Collections.emptyMap();
        Response response = null;
        // A script's REMOVE command deletes its endpoint.
        Request request = new Request("REMOVE".equals(requestType) ? "DELETE" : requestType, endPoint);
        request.addParameters(params);
        if (templateJson != null) {
            HttpEntity entity = new NStringEntity(templateJson.trim(), ContentType.APPLICATION_JSON);
            request.setEntity(entity);
            response = restClient.performRequest(request);
        } else {
            response = restClient.performRequest(request);
        }
        if (response != null) {
            int statusCode = response.getStatusLine().getStatusCode();
            // Integer division by 100 keeps only the status class: 201 gives 2 and passes, while
            // 404 gives 4 and throws.
            if (statusCode / 100 != 2) {
                throw new IOException(String.format("Elasticsearch command to (request type: %s, endpoint: %s) failed with status code: %d",
                                                    requestType, endPoint, statusCode));
            }
        }
    }

    public static void initES(RestClient restClient) throws IOException {
        // ES_SCRIPTS_DIR already ends with a separator, so this names its templates/v2
        // subdirectory, whose .json files are run recursively.
        loadAndRunAllESScripts(restClient, ES_SCRIPTS_DIR + "templates/v2");
    }

    public static void clearES(TransportClient transportClient) {
        // Deletes every index in the cluster and then refreshes; each actionGet blocks until that
        // request completes.
        transportClient.admin().indices().delete(new DeleteIndexRequest("_all")).actionGet();
        transportClient.admin().indices().refresh(new RefreshRequest()).actionGet();
    }

    public static void refreshES(TransportClient transportClient) {
        transportClient.admin().indices().refresh(new RefreshRequest()).actionGet();
    }

    /**
     * Downloads the URL into a new temp file that is deleted when the JVM exits, sending the
     * header "Authorization: Token <authToken>"; the input stream is closed even if copying fails.
     */
    public static File loadRemoteContentToTempFile(String url, String authToken) throws IOException {
        File file = File.createTempFile("file", ".tmp");
        file.deleteOnExit();

        URL remoteContentUrl = new URL(url);
        URLConnection urlConnection = remoteContentUrl.openConnection();
        urlConnection.setRequestProperty("Authorization", "Token " + authToken);

        try (InputStream is = urlConnection.getInputStream()) {
            FileUtils.copyInputStreamToFile(is, file);
        }

        return file;
    }

}
