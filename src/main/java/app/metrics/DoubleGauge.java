/*
 * Base for double gauges: getValue goes through readValue, which returns fetchValue's result until
 * it throws once and then reports 0.0 without fetching again.
 */
package app.metrics;

import annotations.NotNull;

import com.codahale.metrics.Gauge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DoubleGauge implements Gauge {

    private static final Logger LOG = LoggerFactory.getLogger(DoubleGauge.class);
    // once fetching fails, the metric is no longer fetched and reports 0
    private boolean failed = false;

    public @NotNull Double readValue() {
        try {
            if (failed) {
                return 0d;
            }
            return fetchValue();

        } catch (final Exception e) {
            // For example, a fetch of 2.5 is reported as 2.5, but after one throw every later read
            // is 0.0, even if the source recovers.
            failed = true;
            LOG.trace("Not able to fetch metric {}", metricName());
            return 0d;

        }
    }


    public abstract @NotNull Double fetchValue();

    public abstract @NotNull String metricName();

    public boolean isFailed() {
        return failed;
    }

    @Override
    public @NotNull Object getValue() {
        return readValue();
    }
}
