/*
 * Turns an ElasticsearchExecutionInfoGroup into a flat map of report values keyed like "get.count"
 * and "duration.avg". createInfoGroup supplies a fresh group for each execution, and toInfo later
 * reads that group's counters, converting summed nanoseconds to whole milliseconds with integer
 * division. Per-method entries cover GET, POST, PUT and DELETE, the overall totals add those four,
 * and error details appear only when an error was recorded.
 */
package io.ixmevo.swark.es.client.monitoring;

import io.ixmevo.swark.monitoring.ExecutionInfoProvider;

import java.util.HashMap;
import java.util.Map;

public class ElasticsearchExecutionInfoProvider implements ExecutionInfoProvider<ElasticsearchExecutionInfoGroup>{

    /**
     * Divisor for the nanosecond-to-millisecond conversion; the int is widened to long in each
     * division.
     */
    private static final int NANOSECONDS_IN_MILLISECONDS = 1000000;

    public String getGroupName() {
        return ElasticsearchExecutionInfoGroup.GROUP_NAME;
    }

    @Override
    public ElasticsearchExecutionInfoGroup createInfoGroup() {
        return new ElasticsearchExecutionInfoGroup();
    }

    @Override
    public Map<String, Object> toInfo(ElasticsearchExecutionInfoGroup elasticsearchExecutionInfoGroup) {
        // Averages divide the already truncated millisecond total by the count, so 2,500,000 ns
        // over 2 GETs reports a total of 2 ms and an average of 1 ms, not 1.25. A zero count
        // yields 0 instead of an ArithmeticException.
        Map<String, Object> executionInfo = new HashMap<String, Object>();
        executionInfo.put("get.count", elasticsearchExecutionInfoGroup.getCount.intValue());
        executionInfo.put("get.duration.total", elasticsearchExecutionInfoGroup.getDuration.longValue() / NANOSECONDS_IN_MILLISECONDS);
        executionInfo.put("get.duration.avg", elasticsearchExecutionInfoGroup.getCount.intValue() == 0 ? 0 :
                elasticsearchExecutionInfoGroup.getDuration.longValue() / NANOSECONDS_IN_MILLISECONDS / elasticsearchExecutionInfoGroup.getCount.intValue());
        executionInfo.put("post.count", elasticsearchExecutionInfoGroup.postCount.intValue());
        executionInfo.put("post.duration.total", elasticsearchExecutionInfoGroup.postDuration.longValue() / NANOSECONDS_IN_MILLISECONDS);
        executionInfo.put("post.duration.avg", elasticsearchExecutionInfoGroup.postCount.intValue() == 0 ? 0 :
                elasticsearchExecutionInfoGroup.postDuration.longValue() / NANOSECONDS_IN_MILLISECONDS / elasticsearchExecutionInfoGroup.postCount.intValue());
        executionInfo.put("put.count", elasticsearchExecutionInfoGroup.putCount.intValue());
        executionInfo.put("put.duration.total", elasticsearchExecutionInfoGroup.putDuration.longValue() / NANOSECONDS_IN_MILLISECONDS);
        executionInfo.put("put.duration.avg", elasticsearchExecutionInfoGroup.putCount.intValue() == 0 ? 0 :
                elasticsearchExecutionInfoGroup.putDuration.longValue() / NANOSECONDS_IN_MILLISECONDS / elasticsearchExecutionInfoGroup.putCount.intValue());
        executionInfo.put("delete.count", elasticsearchExecutionInfoGroup.deleteCount.intValue());
        executionInfo.put("delete.duration.total", elasticsearchExecutionInfoGroup.deleteDuration.longValue() / NANOSECONDS_IN_MILLISECONDS);
        executionInfo.put("delete.duration.avg", elasticsearchExecutionInfoGroup.deleteCount.intValue() == 0 ? 0 :
                elasticsearchExecutionInfoGroup.deleteDuration.longValue() / NANOSECONDS_IN_MILLISECONDS / elasticsearchExecutionInfoGroup.deleteCount.intValue());
        // The overall count and duration add only the four method counters; error.count is
        // reported separately and is not added in.
        executionInfo.put("count", elasticsearchExecutionInfoGroup.getCount.intValue() + elasticsearchExecutionInfoGroup.postCount.intValue() +
                elasticsearchExecutionInfoGroup.putCount.intValue() + elasticsearchExecutionInfoGroup.deleteCount.intValue());
        executionInfo.put("duration.total", (elasticsearchExecutionInfoGroup.getDuration.longValue() + elasticsearchExecutionInfoGroup.postDuration.longValue()
                + elasticsearchExecutionInfoGroup.putDuration.longValue() + elasticsearchExecutionInfoGroup.deleteDuration.longValue()) / NANOSECONDS_IN_MILLISECONDS);
        // Same zero-count guard as the per-method averages, applied to the four-method sum; for
        // example 3,000,000 ns over 4 calls gives a total of 3 ms and an average of 0 ms.
        executionInfo.put("duration.avg",
                (elasticsearchExecutionInfoGroup.getCount.intValue() + elasticsearchExecutionInfoGroup.postCount.intValue()
                        + elasticsearchExecutionInfoGroup.putCount.intValue() + elasticsearchExecutionInfoGroup.deleteCount.intValue())
                        == 0 ? 0 : (elasticsearchExecutionInfoGroup.getDuration.longValue() + elasticsearchExecutionInfoGroup.postDuration.longValue()
                        + elasticsearchExecutionInfoGroup.putDuration.longValue() + elasticsearchExecutionInfoGroup.deleteDuration.longValue()) / NANOSECONDS_IN_MILLISECONDS
                            / (elasticsearchExecutionInfoGroup.getCount.intValue() + elasticsearchExecutionInfoGroup.postCount.intValue()
                                + elasticsearchExecutionInfoGroup.putCount.intValue() + elasticsearchExecutionInfoGroup.deleteCount.intValue())
        );
        executionInfo.put("error.count", elasticsearchExecutionInfoGroup.errorCount.intValue());
        // The volatile field is read once into a local, so uri, method and body all come from the
        // same error object even if setError runs at the same time.
        ElasticsearchExecutionInfoGroup.ElasticsearchError error = elasticsearchExecutionInfoGroup.error;
        if (error != null) {
          executionInfo.put("error.uri", error.uri);
          executionInfo.put("error.method", error.method);
          // The body key is left out entirely, rather than mapped to null, when no body was
          // captured.
          if (error.requestBody != null) {
              executionInfo.put("error.request.body", error.requestBody);
          }
        }
        return executionInfo;
    }

}
