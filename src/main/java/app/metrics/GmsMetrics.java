/*
 * Registers four gauges over a GMS instance: three integer gauges for the number of views, the
 * member count and the view handler size, and one boolean gauge for whether a merge is in
 * progress. Each gauge reads gms live on every poll and falls back to its default independently of
 * the others.
 */
package app.metrics;

import annotations.NotNull;

import com.codahale.metrics.MetricRegistry;

import org.jgroups.protocols.pbcast.GMS;

/**
 * Registers metrics for JGROUPS GMS Service
 */
public class GmsMetrics {

    /**
     * Registration order matters only on failure: a duplicate name makes register throw, leaving
     * the earlier gauges registered and the later ones absent.
     */
    public static void registerGmsMetrics(final MetricRegistry registry, final @NotNull GMS gms) {

        registry.register("com.hivemq.cluster.internal.gms.number_of_views",
                new IntegerGauge() {
                    @Override
                    public @NotNull Integer fetchValue() {
                        return gms.getNumberOfViews();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.gms.number_of_views";
                    }
                });


        registry.register("com.hivemq.cluster.internal.gms.num_members",
                new IntegerGauge() {
                    @Override
                    public @NotNull Integer fetchValue() {
                        return gms.getNumMembers();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.gms.num_members";
                    }
                });

        // BooleanGauge reports false after a failed fetch, so false here can mean either no merge
        // or that isMergeInProgress has thrown before; isFailed on the gauge tells the two apart.
        registry.register("com.hivemq.cluster.internal.gms.merge_in_progress",
                new BooleanGauge() {
                    @Override
                    public @NotNull Boolean fetchValue() {
                        return gms.isMergeInProgress();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.gms.merge_in_progress";
                    }
                });

        // Same pattern for the view handler size: a throw latches this metric to 0.
        registry.register("com.hivemq.cluster.internal.gms.view_handler_size",
                new IntegerGauge() {
                    @Override
                    public @NotNull Integer fetchValue() {
                        return gms.getViewHandlerSize();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.gms.view_handler_size";
                    }
                });


    }
}
