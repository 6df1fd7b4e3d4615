/*
 * Base for boolean gauges: subclasses supply fetchValue and metricName, and getValue delegates to
 * readValue, which reports false once a fetch has thrown.
 */
package app.metrics;

import annotations.NotNull;

import com.codahale.metrics.Gauge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BooleanGauge implements Gauge {

    private static final Logger LOG = LoggerFactory.getLogger(BooleanGauge.class);
    // once fetching fails, the metric is no longer fetched and reports false
    private boolean failed = false;

    public @NotNull Boolean readValue() {
        // Only Exception is caught; an Error propagates and leaves failed unset.
        try {
            if (failed) {
                return false;
            }
            return fetchValue();

        } catch (final Exception e) {
            // Latched for the gauge's lifetime: after one throw, every later read returns false
            // without fetching.
            failed = true;
            LOG.trace("Not able to fetch metric {}", metricName());
            return false;
        }
    }


    public abstract @NotNull Boolean fetchValue();

    public abstract @NotNull String metricName();

    public boolean isFailed() {
        return failed;
    }

    @Override
    public @NotNull Object getValue() {
        return readValue();
    }
}
