/*
 * Registers two long gauges over a FRAG2 instance, counting fragments sent and fragments received;
 * LongGauge reports 0 for a gauge once its getter has thrown.
 */
package app.metrics;

import annotations.NotNull;

import com.codahale.metrics.MetricRegistry;

import org.jgroups.protocols.FRAG2;

/**
 * Registers metrics for JGROUPS Frag2 Service
 */
public class Frag2Metrics {

    public static void registerFrag2Metrics(final MetricRegistry registry, final @NotNull FRAG2 frag2) {


        // register throws IllegalArgumentException if this name is already present, so the method
        // must not run twice against the same registry.
        registry.register("com.hivemq.cluster.internal.frag2.num_frags_sent",
                new LongGauge() {
                    @Override
                    public @NotNull Long fetchValue() {
                        return frag2.getNumberOfSentFragments();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.frag2.num_frags_sent";
                    }
                });

        // The two counters are read in separate polls, so a sent and received pair in one report
        // is not taken at the same instant.
        registry.register("com.hivemq.cluster.internal.frag2.num_frags_received",
                new LongGauge() {
                    @Override
                    public @NotNull Long fetchValue() {
                        return frag2.getNumberOfReceivedFragments();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.frag2.num_frags_received";
                    }
                });

    }
}
