/*
 * Exercises the database helpers of the test environment. A MySQL container is built from a config
 * and cached by it, and its scripts pass through a transformer before running. The default scripts
 * drive init, clear and drop. MariaDB runs script files given as files on disk or as class-path
 * resources, and a failing script is rolled back. MariaDB is created fresh for this class and
 * closed after it; MySQL is closed inside its own test.
 */
package io.ixmevo.swark.env.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DBEnvironmentTest {

    private static MariaDBContainerContext mariaDB;

    /**
     * Returns the first column of the first row, so the query must yield at least one row.
     */
    private static String single(Connection connection, String sql) throws SQLException {
        try (ResultSet resultSet = connection.createStatement().executeQuery(sql)) {
            resultSet.next();
            return resultSet.getString(1);
        }
    }

    @BeforeClass
    public static void createMariaDB() {
        mariaDB = TestEnvironmentFactory.createMariaDB();
    }

    @AfterClass
    public static void closeMariaDB() {
        mariaDB.close();
    }

    @Test
    public void mySQLWithConfigRunsDefaultScriptsThroughTransformer() throws Exception {
        MySQLContainerConfig config = new MySQLContainerConfig();
        // The transformer rewrites each script before it runs, so the item table of the default
        // scripts is created as product.
        config.withDatabaseName("shop").withUsername("shopper").withPassword("secret")
                .withScriptTransformer((fileName, script) -> script.replace("item", "product"));
        MySQLContainerContext context = TestEnvironmentFactory.getOrCreateMySQL(config);
        try {
            // The same config returns the running container rather than starting a new one.
            assertSame(context, TestEnvironmentFactory.getOrCreateMySQL(config));
            Connection connection = context.getConnection();
            // Confirms that the database and user names from the config took effect.
            assertEquals("shop shopper", single(connection, "SELECT CONCAT(DATABASE(), ' ', SUBSTRING_INDEX(USER(), '@', 1))"));

            context.initDB();
            assertEquals("seed", single(connection, "SELECT name FROM product"));
            context.clearDB();
            assertEquals("0", single(connection, "SELECT COUNT(*) FROM product"));
            context.dropDB();
            assertEquals("0", single(connection, "SELECT COUNT(*) FROM information_schema.tables WHERE table_name = 'product'"));
        } finally {
            // closeMySQL returns true when it closed a container for this config; the second call
            // below finds none and returns false.
            assertTrue(TestEnvironmentFactory.closeMySQL(config));
        }
        assertFalse(TestEnvironmentFactory.closeMySQL(config));
    }

    @Test
    public void mariaDBRunsContextFilesAndClassPathScripts() throws Exception {
        Connection connection = mariaDB.getConnection();
        // Points resetDB at a file on disk; after the reset, the item table holds one row.
        mariaDB.setCreateTablesSql(new File("src/test/resources/db/create-tables.sql"));
        mariaDB.resetDB();
        assertEquals("1", single(connection, "SELECT COUNT(*) FROM item"));

        // The class-loader overload reads the script from the class path.
        EnvironmentManager.loadAndRunDBScripts(connection, getClass().getClassLoader(), "db/clear-tables.sql");
        assertEquals("0", single(connection, "SELECT COUNT(*) FROM item"));
    }

    @Test
    public void failingCommandRollsBackTheWholeFile() throws Exception {
        Connection connection = mariaDB.getConnection();
        // Drop then init leaves item with one row before the failing script runs.
        EnvironmentManager.dropDB(connection);
        EnvironmentManager.initDB(connection);

        // bad.sql fails partway; the whole file is rolled back, so the count stays at 1, and
        // auto-commit is on again afterwards.
        assertThrows(SQLException.class,
                () -> EnvironmentManager.loadAndRunDBScripts(connection, "src/test/resources/db", "bad.sql"));
        assertEquals("1", single(connection, "SELECT COUNT(*) FROM item"));
        assertTrue(connection.getAutoCommit());
    }

}
