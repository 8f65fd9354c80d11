/*
 * Extends Spring's JdbcTemplate so that each statement it runs is counted and timed in the "db"
 * info group of the active ExecutionContext. Each overridden entry point follows the same steps.
 * It fetches the group, notes a start time, raises the query or update count and then delegates to
 * the superclass. If the call fails, it counts an error and passes the throwable on through
 * sneakyThrow. In finally it adds the elapsed nanoseconds, so failed calls still add time. With no
 * active context or group, a throwaway group takes the figures and they are not reported.
 */
package io.ixmevo.swark.jdbc.spring.monitoring;

import io.ixmevo.swark.monitoring.ExecutionContext;
import io.ixmevo.swark.utils.ExceptionUtils;

import java.util.function.Supplier;

import javax.sql.DataSource;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.PreparedStatementSetter;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.StatementCallback;
import org.springframework.jdbc.support.KeyHolder;

public class MonitoredJdbcTemplate extends JdbcTemplate {

    public MonitoredJdbcTemplate(DataSource dataSource) {
        super(dataSource);
    }

    /**
     * Returns the active context's database group or, failing that, a new group that is not
     * registered anywhere, so callers never receive null.
     */
    private DatabaseExecutionInfoGroup getDatabaseExecutionInfoGroup() {
        DatabaseExecutionInfoGroup databaseExecutionInfoGroup = null;

        ExecutionContext executionContext = ExecutionContext.getActive();
        if (executionContext != null) {
            databaseExecutionInfoGroup = executionContext
                    .getExecutionInfoGroup(DatabaseExecutionInfoGroup.GROUP_NAME);
        }
        if (databaseExecutionInfoGroup != null) {
            return databaseExecutionInfoGroup;
        }

        // No active execution context or no database info group in it, let's create a temporary one
        return new DatabaseExecutionInfoGroup();
    }

    private enum OperationType {
        QUERY, UPDATE
    };

    /**
     * Classifies a callback only by its class's simple name: a Query or Execute prefix means
     * query, and an Update or BatchUpdate prefix means update. Any other name returns null, and
     * execute then neither counts nor times the call, though it still counts errors.
     */
    private OperationType getOperationType(StatementCallback action) {
        String className = action.getClass().getSimpleName();
        if (className.startsWith("Query") || className.startsWith("Execute")) {
            return OperationType.QUERY;
        } else if (className.startsWith("Update") || className.startsWith("BatchUpdate")) {
            return OperationType.UPDATE;
        }
        return null;
    }

    @Override
    public <T> T execute(StatementCallback<T> action)
            throws DataAccessException {
        DatabaseExecutionInfoGroup databaseExecutionInfoGroup = getDatabaseExecutionInfoGroup();

        long startTime = System.nanoTime();
        OperationType operationType = getOperationType(action);
        try {
            // The count is raised before delegating, so a statement that fails appears in both its
            // type count and the error count.
            if (operationType == OperationType.QUERY) {
                databaseExecutionInfoGroup.increaseQueryCount();
            } else if (operationType == OperationType.UPDATE) {
                databaseExecutionInfoGroup.increaseUpdateCount();
            }
            return super.execute(action);
        } catch (Throwable t) {
            databaseExecutionInfoGroup.increaseErrorCount();
            ExceptionUtils.sneakyThrow(t);
            // This return only gives the catch path a value of the method's type.
            return null;
        } finally {
            // Timing sits in finally so it covers failed calls too; the same classification
            // decides which total receives the time.
            if (operationType == OperationType.QUERY) {
                databaseExecutionInfoGroup.increaseQueryDuration(System.nanoTime() - startTime);
            } else if (operationType == OperationType.UPDATE) {
                databaseExecutionInfoGroup.increaseUpdateDuration(System.nanoTime() - startTime);
            }
        }
    }

    /**
     * Prepared-statement query path, counted and timed as a query every time.
     */
    @Override
    public <T> T query(PreparedStatementCreator psc, PreparedStatementSetter pss, ResultSetExtractor<T> rse) throws DataAccessException {
        DatabaseExecutionInfoGroup databaseExecutionInfoGroup = getDatabaseExecutionInfoGroup();
        long startTime = System.nanoTime();
        try {
            databaseExecutionInfoGroup.increaseQueryCount();
            return super.query(psc, pss, rse);
        } catch (Throwable t) {
            databaseExecutionInfoGroup.increaseErrorCount();
            ExceptionUtils.sneakyThrow(t);
            return null;
        } finally {
            databaseExecutionInfoGroup.increaseQueryDuration(System.nanoTime() - startTime);
        }
    }

    /**
     * Both prepared-statement update overloads count as updates, whether or not a key holder is
     * given.
     */
    @Override
    protected int update(PreparedStatementCreator psc, PreparedStatementSetter pss) throws DataAccessException {
        DatabaseExecutionInfoGroup databaseExecutionInfoGroup = getDatabaseExecutionInfoGroup();
        long startTime = System.nanoTime();
        try {
            databaseExecutionInfoGroup.increaseUpdateCount();
            return super.update(psc, pss);
        } catch (Throwable t) {
            databaseExecutionInfoGroup.increaseErrorCount();
            ExceptionUtils.sneakyThrow(t);
            // -1 only fills the int return on the error path, as null does in the query methods.
            return -1;
        } finally {
            databaseExecutionInfoGroup.increaseUpdateDuration(System.nanoTime() - startTime);
        }
    }

    @Override
    public int update(PreparedStatementCreator psc, KeyHolder generatedKeyHolder) throws DataAccessException {
        DatabaseExecutionInfoGroup databaseExecutionInfoGroup = getDatabaseExecutionInfoGroup();
        long startTime = System.nanoTime();
        try {
            databaseExecutionInfoGroup.increaseUpdateCount();
            return super.update(psc, generatedKeyHolder);
        } catch (Throwable t) {
            databaseExecutionInfoGroup.increaseErrorCount();
            ExceptionUtils.sneakyThrow(t);
            return -1;
        } finally {
            databaseExecutionInfoGroup.increaseUpdateDuration(System.nanoTime() - startTime);
        }
    }

    /**
     * Spring 5.3 runs the plain SQL methods below through a private execute that bypasses
     * execute(StatementCallback), so they are measured here.
     */
    private <T> T measure(OperationType operationType, Supplier<T> call) {
        // This runs the same sequence of count, error count and timing as the overrides above.
        // Here the caller fixes the operation type instead of having it inferred, and any type
        // other than QUERY is counted as an update.
        DatabaseExecutionInfoGroup databaseExecutionInfoGroup = getDatabaseExecutionInfoGroup();
        long startTime = System.nanoTime();
        try {
            if (operationType == OperationType.QUERY) {
                databaseExecutionInfoGroup.increaseQueryCount();
            } else {
                databaseExecutionInfoGroup.increaseUpdateCount();
            }
            return call.get();
        } catch (Throwable t) {
            databaseExecutionInfoGroup.increaseErrorCount();
            ExceptionUtils.sneakyThrow(t);
            return null;
        } finally {
            if (operationType == OperationType.QUERY) {
                databaseExecutionInfoGroup.increaseQueryDuration(System.nanoTime() - startTime);
            } else {
                databaseExecutionInfoGroup.increaseUpdateDuration(System.nanoTime() - startTime);
            }
        }
    }

    @Override
    public void execute(String sql) throws DataAccessException {
        // Plain execute is recorded as a query, matching the Execute prefix rule in
        // getOperationType; the lambda returns null only to fit Supplier.
        measure(OperationType.QUERY, () -> {
            super.execute(sql);
            return null;
        });
    }

    @Override
    public <T> T query(String sql, ResultSetExtractor<T> rse) throws DataAccessException {
        return measure(OperationType.QUERY, () -> super.query(sql, rse));
    }

    @Override
    public int update(String sql) throws DataAccessException {
        return measure(OperationType.UPDATE, () -> super.update(sql));
    }

    @Override
    public int[] batchUpdate(String... sql) throws DataAccessException {
        // The whole batch counts as one update however many statements it holds, and its time is
        // added as a single total.
        return measure(OperationType.UPDATE, () -> super.batchUpdate(sql));
    }

}
