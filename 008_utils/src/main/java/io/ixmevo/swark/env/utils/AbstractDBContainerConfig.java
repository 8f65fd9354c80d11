/*
 * Holds the settings for a database container: database name, user name, password and an optional
 * script transformer, added to the container name from ContainerConfig. Each with-method stores
 * its value and returns this, so settings can be chained. Equality and hashing use the database
 * name, user name, password and container name. The script transformer is not part of them, so two
 * configs that differ only in their transformer compare equal and hash alike.
 */
package io.ixmevo.swark.env.utils;

import java.util.Objects;

public class AbstractDBContainerConfig extends ContainerConfig {

    private String databaseName;
    private String username;
    private String password;
    private ScriptTransformer scriptTransformer;

    public AbstractDBContainerConfig(String containerName) {
        super(containerName);
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public AbstractDBContainerConfig withDatabaseName(String databaseName) {
        this.databaseName = databaseName;
        return this;
    }

    public String getUsername() {
        return username;
    }

    public AbstractDBContainerConfig withUsername(String username) {
        this.username = username;
        return this;
    }

    public String getPassword() {
        return password;
    }

    public AbstractDBContainerConfig withPassword(String password) {
        this.password = password;
        return this;
    }

    public ScriptTransformer getScriptTransformer() {
        return scriptTransformer;
    }

    public AbstractDBContainerConfig withScriptTransformer(ScriptTransformer scriptTransformer) {
        this.scriptTransformer = scriptTransformer;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass() rather than using instanceof means a MySQL config and a MariaDB
        // config never equal each other, even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;
        AbstractDBContainerConfig that = (AbstractDBContainerConfig) o;
        return Objects.equals(databaseName, that.databaseName) && Objects.equals(username, that.username) && Objects.equals(password, that.password) && Objects.equals(containerName, that.containerName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(databaseName, username, password, containerName);
    }

}
