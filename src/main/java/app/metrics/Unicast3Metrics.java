/*
 * Publishes nineteen gauges for a UNICAST3 protocol in a Dropwizard MetricRegistry, eight Long and
 * eleven Integer, named for message and ack counts, xmit requests and responses, connection
 * counts, cache size, unacked messages and xmit table statistics. The three xmit counters at the
 * top look up an attribute by name and sum it as a LongAdder; the rest call typed getters on the
 * captured unicast3. Every value is read from the protocol whenever a gauge fetches, and
 * registerMetrics must run once per registry, because MetricRegistry.register throws
 * IllegalArgumentException on a duplicate name.
 */
package app.metrics;

import annotation.NotNull;

import com.codahale.metrics.MetricRegistry;

import java.util.concurrent.atomic.LongAdder;

import org.jgroups.protocols.UNICAST3;

public class Unicast3Metrics {

    /**
     * Gauges are registered in source order; if one register call throws, the earlier gauges
     * remain and the later ones are never added.
     */
    public static void registerMetrics(final MetricRegistry metricRegistry, @NotNull final UNICAST3 unicast3) {
        // The attribute key passed to getValue matches the metric suffix but is a separate
        // literal, as is the name returned by metricName; keep all three aligned.
        metricRegistry.register("com.hivemq.cluster.internal.unicast3.xmit_reqs_received", new LongGauge() {

            @Override
            @NotNull
            public Long fetchValue() {
                // getValue yields Object, which is cast to LongAdder and summed with longValue;
                // for example, cells holding 2 and 5 give 7. The sum is not an atomic snapshot, so
                // increments made during the read may or may not be counted. A value that is not a
                // LongAdder makes the cast throw ClassCastException at fetch time.
                return  ((LongAdder) unicast3.getValue("xmit_reqs_received")).longValue();
            }

            @Override
            @NotNull
            public String metricName() {
                // metricName returns the same literal passed to register; the registry keys on the
                // register argument, so a mismatch between the two would not be caught there.
                return "com.hivemq.cluster.internal.unicast3.xmit_reqs_received";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.unicast3.xmit_reqs_sent", new LongGauge() {

            @Override
            @NotNull
            public Long fetchValue() {
                // This uses the same LongAdder lookup and sum as xmit_reqs_received, keyed by
                // xmit_reqs_sent.
                return  ((LongAdder) unicast3.getValue("xmit_reqs_sent")).longValue();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.unicast3.xmit_reqs_sent";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.unicast3.xmit_rsps_sent", new LongGauge() {

            @Override
            @NotNull
            public Long fetchValue() {
                // This is the third and last by-name LongAdder read in this method; the gauges
                // after it use typed getters.
                return  ((LongAdder) unicast3.getValue("xmit_rsps_sent")).longValue();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.unicast3.xmit_rsps_sent";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.unicast3.num_messages_sent", new LongGauge() {

            @Override
            @NotNull
            public Long fetchValue() {
                // From here on, each gauge calls a typed getter directly, so no cast or name
                // lookup happens at fetch time.
                return unicast3.getNumMessagesSent();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.unicast3.num_messages_sent";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.unicast3.num_messages_received", new LongGauge() {

            @Override
            @NotNull
            public Long fetchValue() {
                return unicast3.getNumMessagesReceived();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.unicast3.num_messages_received";
            }
        });

        // Three connection gauges follow, for send, receive and total, each read from its own
        // getter; num_connections is fetched separately, not computed here by adding the other
        // two.
        metricRegistry.register("com.hivemq.cluster.internal.unicast3.num_send_connections", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return unicast3.getNumSendConnections();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.unicast3.num_send_connections";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.unicast3.num_receive_connections", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return unicast3.getNumReceiveConnections();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.unicast3.num_receive_connections";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.unicast3.num_connections", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return unicast3.getNumConnections();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.unicast3.num_connections";
            }
        });

        // Ack and xmit counts use LongGauge and the connection counts above use IntegerGauge; the
        // gauge class fixes whether fetchValue returns Long or Integer.
        metricRegistry.register("com.hivemq.cluster.internal.unicast3.num_acks_sent", new LongGauge() {

            @Override
            @NotNull
            public Long fetchValue() {
                return unicast3.getNumAcksSent();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.unicast3.num_acks_sent";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.unicast3.num_acks_received", new LongGauge() {

            @Override
            @NotNull
            public Long fetchValue() {
                return unicast3.getNumAcksReceived();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.unicast3.num_acks_received";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.unicast3.num_xmits", new LongGauge() {

            @Override
            @NotNull
            public Long fetchValue() {
                // num_xmits is the last Long gauge; the remaining ones are IntegerGauges.
                return unicast3.getNumXmits();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.unicast3.num_xmits";
            }
        });

        // age_out_cache_size and num_unacked_messages are read on every fetch, so they show the
        // protocol's state at that moment rather than at registration.
        metricRegistry.register("com.hivemq.cluster.internal.unicast3.age_out_cache_size", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return unicast3.getAgeOutCacheSize();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.unicast3.age_out_cache_size";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.unicast3.num_unacked_messages", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                // Switching this to a LongGauge would make fetchValue return Long and change the
                // value type of the registered gauge.
                return unicast3.getNumUnackedMessages();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.unicast3.num_unacked_messages";
            }
        });

        // Six xmit_table_* gauges end the method; this one is spelled undelivered_messages where
        // Nakack2Metrics uses undelivered_msgs, so queries must use each literal as written.
        metricRegistry.register("com.hivemq.cluster.internal.unicast3.xmit_table_undelivered_messages", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return unicast3.getXmitTableUndeliveredMessages();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.unicast3.xmit_table_undelivered_messages";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.unicast3.xmit_table_missing_messages", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return unicast3.getXmitTableMissingMessages();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.unicast3.xmit_table_missing_messages";
            }
        });

        // The compaction, move, resize and purge counts below each come from a separate getter;
        // none is derived from another.
        metricRegistry.register("com.hivemq.cluster.internal.unicast3.xmit_table_num_compactions", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return unicast3.getXmitTableNumCompactions();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.unicast3.xmit_table_num_compactions";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.unicast3.xmit_table_num_moves", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return unicast3.getXmitTableNumMoves();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.unicast3.xmit_table_num_moves";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.unicast3.xmit_table_num_resizes", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return unicast3.getXmitTableNumResizes();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.unicast3.xmit_table_num_resizes";
            }
        });

        // This is the final registration; after it returns, all nineteen UNICAST3 gauges are in
        // the registry.
        metricRegistry.register("com.hivemq.cluster.internal.unicast3.xmit_table_num_purges", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return unicast3.getXmitTableNumPurges();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.unicast3.xmit_table_num_purges";
            }
        });
    }
}
