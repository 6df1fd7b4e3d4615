/*
 * Base for integer gauges used by the registration classes: getValue delegates to readValue, which
 * returns fetchValue's result until it first throws, and then returns 0 for good.
 */
package app.metrics;

import annotations.NotNull;

import com.codahale.metrics.Gauge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IntegerGauge implements Gauge {
    private static final Logger LOG = LoggerFactory.getLogger(IntegerGauge.class);
    // once fetching fails, the metric is no longer fetched and reports 0
    private boolean failed = false;

    public @NotNull Integer readValue() {
        try {
            if (failed) {
                return 0;
            }
            return fetchValue();

        } catch (final Exception e) {
            // Example: fetches of 3 then 4 report 3 and 4; if the next fetch throws, that read and
            // every later one report 0 without calling fetchValue.
            failed = true;
            LOG.trace("Not able to fetch metric {}", metricName());
            return 0;

        }
    }


    public abstract @NotNull Integer fetchValue();

    public abstract @NotNull String metricName();

    public boolean isFailed() {
        return failed;
    }

    @Override
    public @NotNull Object getValue() {
        return readValue();
    }
}
