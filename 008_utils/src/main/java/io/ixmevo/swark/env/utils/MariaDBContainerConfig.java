/*
 * Database config for the MariaDB container; every setting comes from AbstractDBContainerConfig
 * and starts as null.
 */
package io.ixmevo.swark.env.utils;

public class MariaDBContainerConfig extends AbstractDBContainerConfig {

    static final String CONTAINER_NAME = "mariadb";

    static final MariaDBContainerConfig DEFAULT_CONFIG = new MariaDBContainerConfig();

    public MariaDBContainerConfig() {
        super(CONTAINER_NAME);
    }

}
