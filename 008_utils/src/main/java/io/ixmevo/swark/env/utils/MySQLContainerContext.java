/*
 * Database context for a MySQL container, whose remote create, drop and clear scripts are fetched
 * from the "mysql" script folder.
 */
package io.ixmevo.swark.env.utils;

import java.sql.Connection;

import org.testcontainers.containers.MySQLContainer;

public class MySQLContainerContext extends AbstractDBContainerContext<MySQLContainer> {

    public static final String SCRIPT_FOLDER_NAME = "mysql";

    public MySQLContainerContext(MySQLContainer mysql, Connection connection) {
        super(mysql, connection, SCRIPT_FOLDER_NAME);
    }

}
