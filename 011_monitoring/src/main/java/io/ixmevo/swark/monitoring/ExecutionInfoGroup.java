/*
 * Names a group of execution data, used to prefix its keys.
 */
package io.ixmevo.swark.monitoring;

public interface ExecutionInfoGroup {

    String getGroupName();

}
