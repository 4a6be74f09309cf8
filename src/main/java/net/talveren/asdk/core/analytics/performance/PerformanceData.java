/*
 * A plain holder whose package-private fields are filled by PerformanceManager. toString prints
 * the flow, the index and the point map.
 */
package net.talveren.asdk.core.analytics.performance;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One timing record: its flow and index, and the time (ms) of each recorded point.
 */
public class PerformanceData {

    final PerformanceIndexMap.PerformanceFlowIndex flow;
    final int index;
    /**
     * A LinkedHashMap keeps points in first-recorded order; recording an existing name again
     * replaces its time but keeps its position.
     */
    final Map<String, Long> points = new LinkedHashMap<String, Long>();

    PerformanceData(PerformanceIndexMap.PerformanceFlowIndex flow, int index) {
        this.flow = flow;
        this.index = index;
    }

    @Override
    public String toString() {
        return flow + ":" + index + " " + points;
    }
}
