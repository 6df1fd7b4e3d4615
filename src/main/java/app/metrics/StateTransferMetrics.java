/*
 * Registers three gauges over a STATE_TRANSFER instance: two long gauges for state requests and
 * state bytes sent, and a double gauge for average state size. Each gauge polls stateTransfer live
 * and, once its getter has thrown, keeps reporting 0 or 0.0.
 */
package app.metrics;

import annotations.NotNull;

import com.codahale.metrics.MetricRegistry;

import org.jgroups.protocols.pbcast.STATE_TRANSFER;

/**
 * Registers metrics for JGROUPS State Transfer Service
 */
public class StateTransferMetrics {

    /**
     * Call once per registry; a repeated name makes register throw IllegalArgumentException, and
     * the gauges after it are not registered.
     */
    public static void registerStateTransferMetrics(final MetricRegistry registry, final @NotNull STATE_TRANSFER stateTransfer) {

        registry.register("com.hivemq.cluster.internal.stateTransfer.number_of_state_requests",
                new LongGauge() {
                    @Override
                    public @NotNull Long fetchValue() {
                        return stateTransfer.getNumberOfStateRequests();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.stateTransfer.number_of_state_requests";
                    }
                });

        registry.register("com.hivemq.cluster.internal.stateTransfer.number_of_state_bytes_sent",
                new LongGauge() {
                    @Override
                    public @NotNull Long fetchValue() {
                        return stateTransfer.getNumberOfStateBytesSent();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.stateTransfer.number_of_state_bytes_sent";
                    }
                });

        // DoubleGauge matches the Double that fetchValue must return here; its fallback after a
        // failure is 0.0, which a reader cannot tell from a real zero average without isFailed.
        registry.register("com.hivemq.cluster.internal.stateTransfer.average_state_size",
                new DoubleGauge() {
                    @Override
                    public @NotNull Double fetchValue() {
                        return stateTransfer.getAverageStateSize();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.stateTransfer.average_state_size";
                    }
                });


    }
}
