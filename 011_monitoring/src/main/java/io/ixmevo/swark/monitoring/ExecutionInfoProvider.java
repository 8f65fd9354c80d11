/*
 * Creates a fresh group for each context and turns it into named values.
 */
package io.ixmevo.swark.monitoring;

import java.util.Map;

public interface ExecutionInfoProvider<I extends ExecutionInfoGroup> {

    String getGroupName();

    I createInfoGroup();

    Map<String, Object> toInfo(I infoGroup);

}
