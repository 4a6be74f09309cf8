/*
 * Only holds the PerformanceFlowIndex enum, whose single constant OS is the one flow createData
 * can take.
 */
package net.talveren.asdk.core.analytics.performance;

/**
 * Names of the measured flows. A record is identified by its flow and a numeric index within it.
 */
public class PerformanceIndexMap {

    public enum PerformanceFlowIndex {
        OS
    }
}
