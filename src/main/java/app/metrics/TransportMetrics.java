/*
 * Registers gauges over a JGroups transport protocol: one TCP-only open-connections gauge, integer
 * gauges for timer threads, bundler buffer size, the different-cluster and different-version
 * message counts, thread pools and timer tasks, a double gauge for average batch size, and long
 * gauges for message, batch and byte counts. Every gauge captures tp and reads it live when the
 * registry polls. Each gauge falls back to 0 or 0.0 by itself after its first exception. The
 * method must run once per registry, since a repeated name makes register throw.
 */
package app.metrics;

import annotations.NotNull;

import com.codahale.metrics.MetricRegistry;

import org.jgroups.protocols.TCP;
import org.jgroups.protocols.TP;

/**
 * Registers metrics for JGROUPS Transport Service
 */
public class TransportMetrics {

    /**
     * Registration proceeds in source order; if register throws partway, for example on a name
     * already present, the gauges above remain and those below are never added.
     */
    public static void registerTransportMetrics(final @NotNull MetricRegistry registry, final @NotNull TP tp) {


        // The open-connections gauge exists only when the transport is a TCP instance; for any
        // other TP subtype the name is never registered, so consumers must handle its absence
        // rather than expect a 0.
        if (tp instanceof TCP) {
            registry.register("com.hivemq.cluster.internal.tcp.open_connections",
                    new IntegerGauge() {
                        @Override
                        public @NotNull Integer fetchValue() {
                            // The cast cannot fail here, because tp is final and passed the
                            // instanceof test above.
                            return ((TCP) tp).getOpenConnections();
                        }

                        @Override
                        public @NotNull String metricName() {
                            return "com.hivemq.cluster.internal.tcp.open_connections";
                        }
                    });
        }

        // The remaining gauges are registered for every TP subtype.
        registry.register("com.hivemq.cluster.internal.transport.timer_threads",
                new IntegerGauge() {
                    @Override
                    public @NotNull Integer fetchValue() {
                        return tp.getTimerThreads();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.transport.timer_threads";
                    }
                });

        registry.register("com.hivemq.cluster.internal.transport.bundler_buffer_size",
                new IntegerGauge() {
                    @Override
                    public @NotNull Integer fetchValue() {
                        return tp.getBundlerBufferSize();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.transport.bundler_buffer_size";
                    }
                });

        // A double gauge rather than an integer one, because average() returns the batch-size
        // average as a double.
        registry.register("com.hivemq.cluster.internal.transport.average_batch_size",
                new DoubleGauge() {
                    @Override
                    public @NotNull Double fetchValue() {
                        // avgBatchSize() is called again on each poll, so the value follows the
                        // transport's current average; a throw from either call latches this gauge
                        // to 0.0.
                        return tp.avgBatchSize().average();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.transport.average_batch_size";
                    }
                });

        // getDifferentClusterMessages and getDifferentVersionMessages are each wrapped in their
        // own gauge, so one failing does not zero the other.
        registry.register("com.hivemq.cluster.internal.transport.different_cluster_messages",
                new IntegerGauge() {
                    @Override
                    public @NotNull Integer fetchValue() {
                        return tp.getDifferentClusterMessages();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.transport.different_cluster_messages";
                    }
                });

        // Like the different-cluster gauge, this reads an int getter live; the metric name and the
        // getter name are kept in step by hand.
        registry.register("com.hivemq.cluster.internal.transport.different_version_messages",
                new IntegerGauge() {
                    @Override
                    public @NotNull Integer fetchValue() {
                        return tp.getDifferentVersionMessages();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.transport.different_version_messages";
                    }
                });

        // The pool size and the active count are read in separate polls rather than as one
        // snapshot, so a report may pair values taken at different moments.
        registry.register("com.hivemq.cluster.internal.transport.regular_pool_size",
                new IntegerGauge() {
                    @Override
                    public @NotNull Integer fetchValue() {
                        return tp.getThreadPoolSize();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.transport.regular_pool_size";
                    }
                });

        registry.register("com.hivemq.cluster.internal.transport.regular_pool_size_active",
                new IntegerGauge() {
                    @Override
                    public @NotNull Integer fetchValue() {
                        return tp.getThreadPoolSizeActive();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.transport.regular_pool_size_active";
                    }
                });

        // Only the regular pool has an active-count gauge; the internal pool reports its size
        // alone.
        registry.register("com.hivemq.cluster.internal.transport.internal_pool_size",
                new IntegerGauge() {
                    @Override
                    public @NotNull Integer fetchValue() {
                        return tp.getInternalThreadPoolSize();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.transport.internal_pool_size";
                    }
                });

        // timer_tasks and timer_threads are both registered for every transport and read tp's
        // timer getters separately, so they are not one snapshot.
        registry.register("com.hivemq.cluster.internal.transport.timer_tasks",
                new IntegerGauge() {
                    @Override
                    public @NotNull Integer fetchValue() {
                        return tp.getNumTimerTasks();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.transport.timer_tasks";
                    }
                });

        // num_msgs_sent reads tp.getNumMessagesSent directly, while the other message counters
        // below go through getMessageStats().
        registry.register("com.hivemq.cluster.internal.transport.num_msgs_sent",
                new LongGauge() {
                    @Override
                    public @NotNull Long fetchValue() {
                        return tp.getNumMessagesSent();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.transport.num_msgs_sent";
                    }
                });

        registry.register("com.hivemq.cluster.internal.transport.num_msgs_received",
                new LongGauge() {
                    @Override
                    public @NotNull Long fetchValue() {
                        // getMessageStats() is fetched anew on every poll; if it throws, only this
                        // gauge latches to 0L, and each of the other getMessageStats-based gauges
                        // fails only when its own poll throws.
                        return tp.getMessageStats().getNumMsgsReceived();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.transport.num_msgs_received";
                    }
                });

        // Each counter below follows the same route, tp.getMessageStats() and then one getter, as
        // a LongGauge with its own failure flag.
        registry.register("com.hivemq.cluster.internal.transport.num_single_msgs_sent",
                new LongGauge() {
                    @Override
                    public @NotNull Long fetchValue() {
                        return tp.getMessageStats().getNumSingleMsgsSent();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.transport.num_single_msgs_sent";
                    }
                });

        registry.register("com.hivemq.cluster.internal.transport.num_batches_received",
                new LongGauge() {
                    @Override
                    public @NotNull Long fetchValue() {
                        return tp.getMessageStats().getNumBatchesReceived();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.transport.num_batches_received";
                    }
                });

        // num_batches_sent pairs with num_batches_received above; each is a separate LongGauge
        // that reads getMessageStats() at its own poll.
        registry.register("com.hivemq.cluster.internal.transport.num_batches_sent",
                new LongGauge() {
                    @Override
                    public @NotNull Long fetchValue() {
                        return tp.getMessageStats().getNumBatchesSent();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.transport.num_batches_sent";
                    }
                });

        // Bytes sent and bytes received are reported as separate gauges, read in separate polls.
        registry.register("com.hivemq.cluster.internal.transport.num_bytes_sent",
                new LongGauge() {
                    @Override
                    public @NotNull Long fetchValue() {
                        return tp.getMessageStats().getNumBytesSent();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.transport.num_bytes_sent";
                    }
                });

        registry.register("com.hivemq.cluster.internal.transport.num_bytes_received",
                new LongGauge() {
                    @Override
                    public @NotNull Long fetchValue() {
                        return tp.getMessageStats().getNumBytesReceived();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.transport.num_bytes_received";
                    }
                });

        // The last two counters follow the same getMessageStats pattern; a new counter needs a
        // unique name in register and a matching string in metricName.
        registry.register("com.hivemq.cluster.internal.transport.num_oob_msgs_received",
                new LongGauge() {
                    @Override
                    public @NotNull Long fetchValue() {
                        return tp.getMessageStats().getNumOOBMsgsReceived();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.transport.num_oob_msgs_received";
                    }
                });

        // The metricName string is used only in the failure trace log, so a mismatch would not
        // break registration but would mislabel that log line.
        registry.register("com.hivemq.cluster.internal.transport.num_internal_msgs_received",
                new LongGauge() {
                    @Override
                    public @NotNull Long fetchValue() {
                        return tp.getMessageStats().getNumInternalMsgsReceived();
                    }

                    @Override
                    public @NotNull String metricName() {
                        return "com.hivemq.cluster.internal.transport.num_internal_msgs_received";
                    }
                });


    }
}
