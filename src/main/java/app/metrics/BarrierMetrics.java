/*
 * Registers one integer gauge on a Dropwizard MetricRegistry that reports the given BARRIER
 * protocol's in-flight thread count, read from the protocol each time fetchValue runs.
 */
package app.metrics;

import annotation.NotNull;

import com.codahale.metrics.MetricRegistry;

import org.jgroups.protocols.BARRIER;

public class BarrierMetrics {

    public static void registerMetrics(final MetricRegistry metricRegistry, @NotNull final BARRIER barrier) {
        // The name is written twice, here and in metricName; a rename must change both strings.
        metricRegistry.register("com.hivemq.cluster.internal.barrier.in_flight_threads_count", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return barrier.getInFlightThreadsCount();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.barrier.in_flight_threads_count";
            }
        });
    }
}
