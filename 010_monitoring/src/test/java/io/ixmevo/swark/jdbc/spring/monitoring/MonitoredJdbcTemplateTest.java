/*
 * Runs DDL, inserts, a batch, queries and a failing statement through MonitoredJdbcTemplate and
 * MonitoredNamedParameterJdbcTemplate on one MySQL connection while an ExecutionContext is active.
 * It then checks the query, update and error counts and the total query time recorded in that
 * context, and that an entry put in the context beforehand is kept.
 */
package io.ixmevo.swark.jdbc.spring.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.ixmevo.swark.env.utils.TestEnvironmentFactory;
import io.ixmevo.swark.monitoring.ExecutionContext;
import io.ixmevo.swark.utils.JSONUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.AfterClass;
import org.junit.Test;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;

public class MonitoredJdbcTemplateTest {

    @AfterClass
    public static void closeMySQL() {
        TestEnvironmentFactory.closeMySQL();
    }

    @Test
    public void statementsAreCountedInTheActiveContext() {
        // Both templates share one container connection, and close is suppressed, so the table
        // created by one is visible to the other.
        DataSource dataSource = new SingleConnectionDataSource(TestEnvironmentFactory.getOrCreateMySQL().getConnection(), true);
        MonitoredJdbcTemplate jdbc = new MonitoredJdbcTemplate(dataSource);
        MonitoredNamedParameterJdbcTemplate named = new MonitoredNamedParameterJdbcTemplate(dataSource);
        ExecutionContext context = new ExecutionContext();
        context.putExecutionInfo("request", "r1");
        ExecutionContext.setActive(context);
        try {
            jdbc.execute("CREATE TABLE t (id INT AUTO_INCREMENT PRIMARY KEY, tags VARCHAR(20))");
            jdbc.update("INSERT INTO t (tags) VALUES ('a,b')");
            jdbc.update("INSERT INTO t (tags) VALUES (?)", "c");
            GeneratedKeyHolder keyHolder = new GeneratedKeyHolder();
            named.update("INSERT INTO t (tags) VALUES (:tags)", new MapSqlParameterSource("tags", "d"), keyHolder);
            // Third insert, so the generated id is 3.
            assertEquals(3, keyHolder.getKey().intValue());
            // Removing rows 2 and 3 leaves only the 'a,b' row, which the next two queries rely on.
            jdbc.batchUpdate("DELETE FROM t WHERE id = 2", "DELETE FROM t WHERE id = 3");

            assertEquals(Arrays.asList("a", "b"),
                    jdbc.queryForObject("SELECT tags FROM t", (resultSet, i) -> JSONUtils.getList(resultSet, "tags")));
            assertEquals(Integer.valueOf(1), named.queryForObject("SELECT COUNT(*) FROM t WHERE tags = :tags",
                    Collections.singletonMap("tags", "a,b"), Integer.class));
            // Makes the recorded query time at least 50 ms.
            jdbc.queryForObject("SELECT SLEEP(0.05)", Integer.class);
            assertThrows(DataAccessException.class, () -> jdbc.update("DELETE FROM missing"));
        } finally {
            ExecutionContext.removeActive();
        }

        Map<String, Object> info = context.getAllExecutionInfo();
        assertEquals("r1", info.get("request"));
        // The counts cover every statement above; the failed delete shows up in the error count.
        assertEquals(4, info.get("db.query.count"));
        assertEquals(5, info.get("db.update.count"));
        assertEquals(1, info.get("db.error.count"));
        // The total is in milliseconds, so it includes the 50 ms sleep.
        assertTrue((Long) info.get("db.query.duration.total") >= 50);
    }

}
