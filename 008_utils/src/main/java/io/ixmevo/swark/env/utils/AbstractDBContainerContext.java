/*
 * Wraps a database container and its JDBC connection, and runs create, clear and drop scripts on
 * it through EnvironmentManager. Each operation uses its own script file when one has been set,
 * either directly or through loadScriptsFromRemote. Otherwise it falls back to
 * EnvironmentManager's default routine, and the script transformer is passed along in both cases.
 * The connection is fixed at construction. Script files and the transformer can be replaced at any
 * time and apply only to later calls.
 */
package io.ixmevo.swark.env.utils;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import org.testcontainers.containers.GenericContainer;

public abstract class AbstractDBContainerContext<C extends GenericContainer> extends ContainerContext<C> {

    private final Connection connection;
    /**
     * Null until set; while a script file is null, the matching operation uses
     * EnvironmentManager's default instead.
     */
    private File createTablesSql;
    private File dropTablesSql;
    private File clearTablesSql;
    private ScriptTransformer scriptTransformer;
    private String scriptFolderName;

    public AbstractDBContainerContext(C dbContainer, Connection connection, String scriptFolderName) {
        super(dbContainer);
        this.connection = connection;
        this.scriptFolderName = scriptFolderName;
    }

    public void initDB() throws IOException, SQLException {
        if (createTablesSql != null) {
            // loadAndRunDBScripts takes a folder and a file name separately, so the set file is
            // split into getParent() and getName().
            EnvironmentManager.loadAndRunDBScripts(connection, createTablesSql.getParent(), createTablesSql.getName(), scriptTransformer);
        } else {
            EnvironmentManager.initDB(connection, scriptTransformer);
        }

    }

    public void clearDB() throws IOException, SQLException {
        if (clearTablesSql != null) {
            EnvironmentManager.loadAndRunDBScripts(connection, clearTablesSql.getParent(), clearTablesSql.getName(), scriptTransformer);
        } else {
            EnvironmentManager.clearDB(connection, scriptTransformer);
        }
    }

    public void dropDB() throws IOException, SQLException {
        if (dropTablesSql != null) {
            EnvironmentManager.loadAndRunDBScripts(connection, dropTablesSql.getParent(), dropTablesSql.getName(), scriptTransformer);
        } else {
            EnvironmentManager.dropDB(connection, scriptTransformer);
        }
    }

    /**
     * Drop runs before init, so initDB starts from whatever state dropDB leaves. If dropDB throws,
     * initDB is not reached.
     */
    public void resetDB() throws IOException, SQLException {
        dropDB();
        initDB();
    }

    /**
     * Builds each URL as baseUrl/scriptFolderName/<name>.sql. For example, base "b" and folder
     * "mysql" give "b/mysql/create-tables.sql". Each file is downloaded to a temp file and
     * installed at once. If a later download throws, the scripts installed before it stay set.
     */
    public void loadScriptsFromRemote(String baseUrl, String authToken) throws IOException {
        File createTablesSqlFile = EnvironmentManager.loadRemoteContentToTempFile(
                baseUrl + "/" + scriptFolderName + "/create-tables.sql",
                authToken);
        setCreateTablesSql(createTablesSqlFile);
        File dropTablesSqlFile = EnvironmentManager.loadRemoteContentToTempFile(
                baseUrl + "/" + scriptFolderName + "/drop-tables.sql",
                authToken);
        setDropTablesSql(dropTablesSqlFile);
        File clearTablesSqlFile = EnvironmentManager.loadRemoteContentToTempFile(
                baseUrl + "/" + scriptFolderName + "/clear-tables.sql",
                authToken);
        setClearTablesSql(clearTablesSqlFile);
    }

    public Connection getConnection() {
        return connection;
    }

    public void setCreateTablesSql(File createTablesSql) {
        this.createTablesSql = createTablesSql;
    }

    public void setDropTablesSql(File dropTablesSql) {
        this.dropTablesSql = dropTablesSql;
    }

    public void setClearTablesSql(File clearTablesSql) {
        this.clearTablesSql = clearTablesSql;
    }

    public void setScriptTransformer(ScriptTransformer scriptTransformer) {
        this.scriptTransformer = scriptTransformer;
    }

    public String getScriptFolderName() {
        return scriptFolderName;
    }
}
