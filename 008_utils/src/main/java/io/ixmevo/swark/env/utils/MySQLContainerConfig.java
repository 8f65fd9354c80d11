/*
 * Database config for the MySQL container; it adds only the fixed container name to
 * AbstractDBContainerConfig.
 */
package io.ixmevo.swark.env.utils;

public class MySQLContainerConfig extends AbstractDBContainerConfig {

    static final String CONTAINER_NAME = "mysql";

    static final MySQLContainerConfig DEFAULT_CONFIG = new MySQLContainerConfig();

    public MySQLContainerConfig() {
        super(CONTAINER_NAME);
    }

}
