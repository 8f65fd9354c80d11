/*
 * Creates empty database info groups and turns a filled group into a flat map of report values,
 * all keyed under the same "db" group name. Durations are converted from nanoseconds to whole
 * milliseconds, averages use integer division, and a zero count yields 0.
 */
package io.ixmevo.swark.jdbc.spring.monitoring;

import io.ixmevo.swark.monitoring.ExecutionInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class DatabaseExecutionInfoProvider implements ExecutionInfoProvider<DatabaseExecutionInfoGroup> {

    /**
     * Divisor that turns a nanosecond total into whole milliseconds.
     */
    private static final int NANOSECONDS_IN_MILLISECONDS = 1000 * 1000;

    @Override
    public String getGroupName() {
        return DatabaseExecutionInfoGroup.GROUP_NAME;
    }

    @Override
    public DatabaseExecutionInfoGroup createInfoGroup() {
        return new DatabaseExecutionInfoGroup();
    }

    @Override
    public Map<String, Object> toInfo(DatabaseExecutionInfoGroup databaseExecutionInfoGroup) {
        Map<String, Object> executionInfo = new HashMap<String, Object>();

        executionInfo.put("query.count", databaseExecutionInfoGroup.queryCount.intValue());
        // Integer division truncates, so 2,500,000 ns is reported as 2 ms.
        executionInfo.put("query.duration.total", databaseExecutionInfoGroup.queryDuration.longValue() / NANOSECONDS_IN_MILLISECONDS);
        // The average divides the already truncated millisecond total by the count: 7,900,000 ns
        // over 3 queries gives 7 / 3 = 2 ms. A count of zero gives 0 and avoids division by zero.
        executionInfo.put("query.duration.avg",
                (databaseExecutionInfoGroup.queryCount.intValue() == 0) ? 0
                        : (databaseExecutionInfoGroup.queryDuration.longValue() / NANOSECONDS_IN_MILLISECONDS)
                        / databaseExecutionInfoGroup.queryCount.intValue());

        executionInfo.put("update.count", databaseExecutionInfoGroup.updateCount.intValue());
        executionInfo.put("update.duration.total", databaseExecutionInfoGroup.updateDuration.longValue() / NANOSECONDS_IN_MILLISECONDS);
        executionInfo.put("update.duration.avg",
                (databaseExecutionInfoGroup.updateCount.intValue() == 0) ? 0
                        : (databaseExecutionInfoGroup.updateDuration.longValue() / NANOSECONDS_IN_MILLISECONDS)
                        / databaseExecutionInfoGroup.updateCount.intValue());

        // Combined figures add the two counts and the two nanosecond totals before converting. So
        // duration.total can be 1 ms higher than the two separate totals added together: 1,500,000
        // + 1,500,000 ns gives 3 here but 1 + 1 separately.
        executionInfo.put("count", databaseExecutionInfoGroup.queryCount.intValue() + databaseExecutionInfoGroup.updateCount.intValue());
        executionInfo.put("duration.total", (databaseExecutionInfoGroup.queryDuration.longValue() +
                databaseExecutionInfoGroup.updateDuration.longValue()) / NANOSECONDS_IN_MILLISECONDS);
        executionInfo.put("duration.avg",
                (databaseExecutionInfoGroup.queryCount.intValue() + databaseExecutionInfoGroup.updateCount.intValue() == 0) ? 0
                        : ((databaseExecutionInfoGroup.queryDuration.longValue() + databaseExecutionInfoGroup.updateDuration.longValue()) / NANOSECONDS_IN_MILLISECONDS)
                        / (databaseExecutionInfoGroup.queryCount.intValue() + databaseExecutionInfoGroup.updateCount.intValue()));

        // Failed statements are also included in the query or update count, because the template
        // raises that count before running the statement.
        executionInfo.put("error.count", databaseExecutionInfoGroup.errorCount.intValue());

        return executionInfo;
    }

}
