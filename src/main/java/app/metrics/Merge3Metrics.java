/*
 * Registers two integer gauges for a MERGE3 protocol on a Dropwizard MetricRegistry; each reads
 * its value from the protocol at fetch time rather than storing it.
 */
package app.metrics;

import annotation.NotNull;

import com.codahale.metrics.MetricRegistry;

import org.jgroups.protocols.MERGE3;

public class Merge3Metrics {

    public static void registerMetrics(final MetricRegistry metricRegistry, @NotNull final MERGE3 merge3) {
        metricRegistry.register("com.hivemq.cluster.internal.merge3.views", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return merge3.getViews();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.merge3.views";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.merge3.num_merge_events", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                // Unlike the views gauge, this looks up a protocol attribute by name and casts it;
                // if that value is not an Integer, the cast throws ClassCastException on every
                // fetch.
                return (Integer) merge3.getValue("num_merge_events");
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.merge3.num_merge_events";
            }
        });
    }
}
