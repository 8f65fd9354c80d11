/*
 * Tracks the data of one execution: a random id, a start time, named values, and one info group
 * per provider group name, built when the context is constructed. A static thread-local lets code
 * on the same thread reach the current context through setActive and getActive, and removeActive
 * clears it. getAllExecutionInfo merges the plain values with each provider's view of its group
 * into a single new map.
 */
package io.ixmevo.swark.monitoring;

import io.ixmevo.swark.instance.InstanceDiscovery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ExecutionContext {

    private static final ThreadLocal<ExecutionContext> THREAD_LOCAL_EXECUTION_CONTEXT = new ThreadLocal<ExecutionContext>();

    /**
     * Providers are looked up once, when the class loads, and are shared by every context.
     */
    private static final List<ExecutionInfoProvider> EXECUTION_INFO_PROVIDERS =
            InstanceDiscovery.instancesOf(ExecutionInfoProvider.class);

    private final String id = UUID.randomUUID().toString();

    private final long startTime;

    private final ConcurrentMap<String, Object> executionInfos = new ConcurrentHashMap<String, Object>();

    /**
     * Filled only by the constructors and only read afterwards, so a plain HashMap is used.
     */
    private final Map<String, ExecutionInfoGroup> executionInfoGroupMap = new HashMap<String, ExecutionInfoGroup>();

    public ExecutionContext() {
        this.startTime = System.currentTimeMillis();

        // If two providers report the same group name, the later one's group replaces the earlier.
        for (ExecutionInfoProvider executionInfoProvider : EXECUTION_INFO_PROVIDERS) {
            executionInfoGroupMap.put(executionInfoProvider.getGroupName(), executionInfoProvider.createInfoGroup());
        }
    }

    public ExecutionContext(long startTime) {
        this.startTime = startTime;

        for (ExecutionInfoProvider executionInfoProvider : EXECUTION_INFO_PROVIDERS) {
            executionInfoGroupMap.put(executionInfoProvider.getGroupName(), executionInfoProvider.createInfoGroup());
        }
    }

    public String getId() {
        return id;
    }

    public long getStartTime() {
        return startTime;
    }

    public static ExecutionContext getActive() {
        return THREAD_LOCAL_EXECUTION_CONTEXT.get();
    }

    public static void setActive(ExecutionContext executionContext) {
        THREAD_LOCAL_EXECUTION_CONTEXT.set(executionContext);
    }

    public static void removeActive() {
        THREAD_LOCAL_EXECUTION_CONTEXT.remove();
    }

    public void putExecutionInfo(String name, Object value) {
        // Null values are skipped, so a null from getExecutionInfo always means the name is
        // absent.
        if (value != null) {
            executionInfos.put(name, value);
        }
    }

    @SuppressWarnings("unchecked")
    public <V> V getExecutionInfo(String name) {
        // The cast is unchecked, so a wrong type fails only when the caller assigns the result.
        return (V) executionInfos.get(name);
    }

    @SuppressWarnings("unchecked")
    public <V> V deleteExecutionInfo(String name) {
        return (V) executionInfos.remove(name);
    }

    public Map<String, Object> getAllExecutionInfo() {
        Map<String, Object> allExecutionInfo = new HashMap<String, Object>();

        allExecutionInfo.putAll(executionInfos);

        for (ExecutionInfoProvider executionInfoProvider : EXECUTION_INFO_PROVIDERS) {
            ExecutionInfoGroup executionInfoGroup = executionInfoGroupMap.get(executionInfoProvider.getGroupName());

            if (executionInfoGroup != null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> executionInfo = (Map<String, Object>) executionInfoProvider.toInfo(executionInfoGroup);

                if (executionInfo != null) {
                    for (Map.Entry<String, Object> e : executionInfo.entrySet()) {
                        // Keys are prefixed with the group's own name, so group "db" with key
                        // "count" gives "db.count". Because these are written after putAll, they
                        // override any plain value of the same name.
                        allExecutionInfo.put(executionInfoGroup.getGroupName() + "." + e.getKey(), e.getValue());
                    }
                }
            }
        }

        return allExecutionInfo;
    }

    @SuppressWarnings("unchecked")
    public <I>I getExecutionInfoGroup(String groupName) {
        return (I) executionInfoGroupMap.get(groupName);
    }

}
