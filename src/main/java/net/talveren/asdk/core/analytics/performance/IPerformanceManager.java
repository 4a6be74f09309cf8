/*
 * Call order: createData once per measured request, recordData as each point is reached, then
 * flushData to emit the record and empty it.
 */
package net.talveren.asdk.core.analytics.performance;

/**
 * Records the timing of platform requests: a record is created for a flow and an index, gets
 * named time points, and is flushed when the request ends.
 */
public interface IPerformanceManager {

    PerformanceData createData(PerformanceIndexMap.PerformanceFlowIndex flow, int index);

    void recordData(PerformanceData data, String point);

    void flushData(PerformanceData data);
}
