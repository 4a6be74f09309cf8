/*
 * Implements the timing record cycle with no state of its own: points go into the record's own
 * map, and a flush writes the record to the debug log through GLog.
 */
package net.talveren.asdk.core.analytics.performance;

import android.os.SystemClock;

import net.talveren.asdk.core.GLog;

/**
 * Keeps the points of each record and writes a flushed record to the log.
 */
public class PerformanceManager implements IPerformanceManager {

    private static final String TAG = PerformanceManager.class.getSimpleName();

    @Override
    public PerformanceData createData(PerformanceIndexMap.PerformanceFlowIndex flow, int index) {
        return new PerformanceData(flow, index);
    }

    @Override
    public void recordData(PerformanceData data, String point) {
        // elapsedRealtime counts milliseconds since boot, so points taken in one run compare
        // correctly even if the wall clock changes.
        data.points.put(point, SystemClock.elapsedRealtime());
    }

    @Override
    public void flushData(PerformanceData data) {
        GLog.d(TAG, data.toString());
        // Clearing after logging lets the same record be reused; its flow and index stay.
        data.points.clear();
    }
}
