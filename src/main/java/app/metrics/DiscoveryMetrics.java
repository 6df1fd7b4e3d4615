/*
 * Registers one integer gauge that reads the Discovery protocol's count of discovery requests
 * sent. It uses IntegerGauge, so a getter that throws turns into a permanent 0.
 */
package app.metrics;

import annotations.NotNull;

import com.codahale.metrics.MetricRegistry;

import org.jgroups.protocols.Discovery;

/**
 * Registers metrics for JGROUPS Discovery Service
 */
public class DiscoveryMetrics {

    public static void registerDiscoveryMetrics(final MetricRegistry registry,
                                                final @NotNull Discovery discovery) {


        // MetricRegistry.register throws IllegalArgumentException if the name already exists, so
        // this method can be called only once per registry.
        registry.register("com.hivemq.cluster.internal.discovery.num_discovery_requests_sent",
                new IntegerGauge() {
                    @Override
                    public @NotNull Integer fetchValue() {
                        return discovery.getNumberOfDiscoveryRequestsSent();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.discovery.num_discovery_requests_sent";
                    }
                });
    }
}
