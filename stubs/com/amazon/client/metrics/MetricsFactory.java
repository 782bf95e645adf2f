/*
 * Replacement for the maker's metrics client, which no registry serves: it builds each event and
 * records it to the Android log instead of sending it to the metrics service.
 */
package com.amazon.client.metrics;

public interface MetricsFactory {

    MetricEvent createMetricEvent(String program, String source);

    void record(MetricEvent event);
}
