/*
 * Registers three integer gauges over an FD_ALL instance: heartbeats received, heartbeats sent and
 * suspect events sent. Each gauge keeps its own failure flag, so one getter that throws zeroes
 * only that metric.
 */
package app.metrics;

import annotations.NotNull;

import com.codahale.metrics.MetricRegistry;

import org.jgroups.protocols.FD_ALL;

/**
 * Registers metrics for JGROUPS Fd All Service
 */
public class FdAllMetrics {

    /**
     * Must run once per registry: register throws IllegalArgumentException on a repeated name. Any
     * throw leaves the gauges registered before it in place and skips the rest.
     */
    public static void registerFdAllMetrics(final MetricRegistry registry, final @NotNull FD_ALL fdAll) {


        registry.register("com.hivemq.cluster.internal.fd_all.num_heartbeats_received",
                new IntegerGauge() {
                    @Override
                    public @NotNull Integer fetchValue() {
                        return fdAll.getHeartbeatsReceived();
                    }

                    @Override
                    public @NotNull String metricName() {
                        // metricName only feeds the trace message written when fetching fails; it
                        // repeats the registered name so the log identifies the metric.
                        return "com.hivemq.cluster.internal.fd_all.num_heartbeats_received";
                    }
                });

        registry.register("com.hivemq.cluster.internal.fd_all.num_heartbeats_sent",
                new IntegerGauge() {
                    @Override
                    public @NotNull Integer fetchValue() {
                        return fdAll.getHeartbeatsSent();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.fd_all.num_heartbeats_sent";
                    }
                });

        // The anonymous gauges capture fdAll, so the FD_ALL instance stays referenced for as long
        // as the registry holds them.
        registry.register("com.hivemq.cluster.internal.fd_all.num_suspect_events_sent",
                new IntegerGauge() {
                    @Override
                    public @NotNull Integer fetchValue() {
                        return fdAll.getSuspectEventsSent();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.fd_all.num_suspect_events_sent";
                    }
                });
    }
}
