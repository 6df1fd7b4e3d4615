/*
 * Registers two integer gauges over an FD instance, for suspect events generated and heartbeats
 * sent; each reads fd live whenever the registry polls it.
 */
package app.metrics;

import annotations.NotNull;

import com.codahale.metrics.MetricRegistry;

import org.jgroups.protocols.FD;

/**
 * Registers metrics for JGROUPS Fd Service
 */
public class FdMetrics {

    /**
     * Calling this twice on one registry makes register throw IllegalArgumentException at the
     * first name, and nothing further is registered.
     */
    public static void registerFdMetrics(final MetricRegistry registry, final @NotNull FD fd) {


        registry.register("com.hivemq.cluster.internal.fd.num_suspect_events_generated",
                new IntegerGauge() {
                    @Override
                    public @NotNull Integer fetchValue() {
                        return fd.getNumSuspectEventsGenerated();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.fd.num_suspect_events_generated";
                    }
                });

        // A throw from getNumberOfHeartbeatsSent latches only this gauge to 0; the suspect-event
        // gauge keeps reading.
        registry.register("com.hivemq.cluster.internal.fd.number_of_heartbeats_sent",
                new IntegerGauge() {
                    @Override
                    public @NotNull Integer fetchValue() {
                        return fd.getNumberOfHeartbeatsSent();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.fd.number_of_heartbeats_sent";
                    }
                });

    }
}
