package com.amazon.accessorynotifier;

import android.content.Context;
import android.text.TextUtils;

import com.amazon.client.metrics.AndroidMetricsFactoryImpl;
import com.amazon.client.metrics.MetricEvent;
import com.amazon.client.metrics.MetricsFactory;

/**
 * This class is responsible to interact with the Metrics Java Client Library for emitting the
 * metric to the metric service.
 */
public class MetricsManager {

    /**
     * Metrics factory implementation.
     */
    private MetricsFactory mMetricsFactoryInstance;

    /**
     * Constructor to create the instance of this class.
     *
     * @param context App context.
     */
    public MetricsManager(Context context) {
        // A null factory is tolerated: every record call then logs and drops the metric instead of
        // throwing.
        mMetricsFactoryInstance = getMetricsFactory(context);
    }

    /**
     * Returns the MetricsFactory instance.
     */
    private MetricsFactory getMetricsFactory(Context context) {
        return AndroidMetricsFactoryImpl.getInstance(context);
    }

    /**
     * Records one event with a count of 1. A null or empty counter name drops the call, and a null
     * or empty source falls back to "Accessories".
     */
    public void recordCounterMetric(String source, String counterName) {
        LogUtils.logd("MetricsManager", "Inside "
                + "recordCounterMetric");
        if (TextUtils.isEmpty(counterName)) {
            LogUtils.loge("MetricsManager", "Invalid counterName " +
                    "passed");
            return;
        }
        // Each call builds and records its own event, so values are never batched across calls.
        MetricEvent metricEvent = (TextUtils.isEmpty(source)) ? createMetricEvent() :
                createMetricEvent(source);
        if (metricEvent != null) {
            LogUtils.logd("MetricsManager", "Inside "
                    + "recordCounterMetric :- Calling addCounter");
            metricEvent.addCounter(counterName, 1.0);
            //Record the metric to the configured sink.
            recordMetric(metricEvent);
        }
    }

    /**
     * Same as recordCounterMetric, but the given amount is added as the counter value, e.g. an
     * elapsed time of 250000000.0 nanoseconds.
     */
    public void recordDiscreteValueMetric(String source, String metricName, double metricValue) {
        LogUtils.logd("MetricsManager", "Inside "
                + "recordDiscreteValueMetric");
        if (TextUtils.isEmpty(metricName)) {
            LogUtils.loge("MetricsManager", "Invalid metricName " +
                    "passed");
            return;
        }
        MetricEvent metricEvent = (TextUtils.isEmpty(source)) ? createMetricEvent() :
                createMetricEvent(source);
        if (metricEvent != null) {
            LogUtils.logd("MetricsManager", "Inside "
                    + "recordDiscreteValueMetric :- " + "Calling addCounter");
            metricEvent.addCounter(metricName, metricValue);
            //Record the metric to the configured sink.
            recordMetric(metricEvent);
        }
    }

    /**
     * Used to create the MetricEvent instance.
     * @return a MetricEvent instance
     */
    private MetricEvent createMetricEvent() {
        // Default source used when the caller passes none.
        return createMetricEvent("Accessories");
    }

    /**
     * Used to create the MetricEvent instance.
     * @param source
     * @return a MetricEvent instance
     */
    private MetricEvent createMetricEvent(String source) {
        MetricEvent metricEvent = null;
        if(mMetricsFactoryInstance == null){
            LogUtils.logd("MetricsManager", "Inside "
                    + "createMetricEvent"+ " :- "+ "mMetricsFactoryInstance is null");
        }else{
            // Every event is filed under the program name "AccessoryNotifier", with the caller's
            // source as the event source.
            metricEvent =  mMetricsFactoryInstance.createMetricEvent("AccessoryNotifier", source);
        }
        return metricEvent;
    }

    /**
     * Used to record the requested metric to the configured
     * sink.
     * @param metricEvent
     */
    private void recordMetric(MetricEvent metricEvent) {
        if(mMetricsFactoryInstance == null){
            LogUtils.logd("MetricsManager", "Inside "
                    +"recordMetric"+ " :- " +"mMetricsFactoryInstance is null");
        }else{
            mMetricsFactoryInstance.record(metricEvent);
        }
    }

}
