/*
 * Registers two integer gauges over an FD_SOCK instance: the number of suspected members and the
 * number of suspect events generated, both read from fdSock on every poll.
 */
package app.metrics;

import annotations.NotNull;

import com.codahale.metrics.MetricRegistry;

import org.jgroups.protocols.FD_SOCK;

/**
 * Registers metrics for JGROUPS Fd Sock Service
 */
public class FdSockMetrics {

    public static void registerFdSockMetrics(final MetricRegistry registry, final @NotNull FD_SOCK fdSock) {

        // A repeated name makes register throw IllegalArgumentException, which also stops the
        // second gauge from being registered.
        registry.register("com.hivemq.cluster.internal.fd_sock.num_suspected_members",
                new IntegerGauge() {
                    @Override
                    public @NotNull Integer fetchValue() {
                        return fdSock.getNumSuspectedMembers();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.fd_sock.num_suspected_members";
                    }
                });

        // This gauge fails on its own: if getNumSuspectEventsGenerated throws once, this metric
        // stays at 0 while the suspected-members gauge still reports.
        registry.register("com.hivemq.cluster.internal.fd_sock.num_suspect_events_generated",
                new IntegerGauge() {
                    @Override
                    public @NotNull Integer fetchValue() {
                        return fdSock.getNumSuspectEventsGenerated();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.fd_sock.num_suspect_events_generated";
                    }
                });

    }
}
