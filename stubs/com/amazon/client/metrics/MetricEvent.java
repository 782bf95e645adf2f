/*
 * Replacement for the maker's metrics client, which no registry serves: one event, its program,
 * its source and its counters.
 */
package com.amazon.client.metrics;

import java.util.LinkedHashMap;
import java.util.Map;

public class MetricEvent {

    private final String mProgram;
    private final String mSource;
    private final Map<String, Double> mCounters = new LinkedHashMap<String, Double>();

    MetricEvent(String program, String source) {
        mProgram = program;
        mSource = source;
    }

    // Adds the value to the named counter, which starts at 0.
    public void addCounter(String name, double value) {
        Double old = mCounters.get(name);
        mCounters.put(name, (old == null ? 0 : old) + value);
    }

    @Override
    public String toString() {
        return "program=" + mProgram + " source=" + mSource + " counters=" + mCounters;
    }
}
