/*
 * Database context for MariaDB. It uses the "mysql" script folder, so its remote scripts come from
 * the same path as MySQL's.
 */
package io.ixmevo.swark.env.utils;

import java.sql.Connection;

import org.testcontainers.containers.MariaDBContainer;

public class MariaDBContainerContext extends AbstractDBContainerContext<MariaDBContainer> {

    public static final String SCRIPT_FOLDER_NAME = "mysql";

    public MariaDBContainerContext(MariaDBContainer mariaDB, Connection connection) {
        super(mariaDB, connection, SCRIPT_FOLDER_NAME);
    }

}
