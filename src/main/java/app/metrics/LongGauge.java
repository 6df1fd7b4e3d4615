/*
 * Base for long gauges such as the fragment, state-transfer and message counters: readValue
 * returns fetchValue's result and, after the first Exception, reports 0L without fetching again.
 */
package app.metrics;

import annotations.NotNull;

import com.codahale.metrics.Gauge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LongGauge implements Gauge {
    private static final Logger LOG = LoggerFactory.getLogger(LongGauge.class);
    // once fetching fails, the metric is no longer fetched and reports 0
    private boolean failed = false;

    public @NotNull Long readValue() {
        try {
            if (failed) {
                return 0L;
            }
            return fetchValue();

        } catch (final Exception e) {
            // The flag is never reset, so restoring the source does not bring the metric back;
            // isFailed shows whether the fallback is in effect.
            failed = true;
            LOG.trace("Not able to fetch metric {}", metricName());
            return 0L;

        }
    }


    public abstract @NotNull Long fetchValue();

    public abstract @NotNull String metricName();

    public boolean isFailed() {
        return failed;
    }

    @Override
    public @NotNull Object getValue() {
        return readValue();
    }
}
