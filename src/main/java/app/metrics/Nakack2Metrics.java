/*
 * Publishes seventeen gauges for a NAKACK2 protocol in a Dropwizard MetricRegistry, ten Integer
 * and seven Long, named for message counts, xmit requests and responses, xmit table statistics and
 * message sizes. Most gauges call a typed getter on the captured nakack2; the two message-count
 * gauges instead look up an attribute by name with getValue and cast it. Values are read from the
 * protocol at fetch time, not copied at registration. registerMetrics should run once per
 * registry, because MetricRegistry.register throws IllegalArgumentException for a name that is
 * already in use.
 */
package app.metrics;

import annotation.NotNull;

import com.codahale.metrics.MetricRegistry;

import org.jgroups.protocols.pbcast.NAKACK2;

public class Nakack2Metrics {

    /**
     * Registration proceeds top to bottom; a failing register call leaves every earlier gauge
     * registered and skips all later ones, so a partial set is possible.
     */
    public static void registerMetrics(final MetricRegistry metricRegistry, @NotNull final NAKACK2 nakack2) {
        // The name suffix and the getValue key below are the same text but separate literals;
        // editing one does not change the other.
        metricRegistry.register("com.hivemq.cluster.internal.nakack2.num_messages_sent", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                // getValue returns Object, and the cast throws ClassCastException at fetch time if
                // the attribute is not an Integer, so a Long-valued attribute would break this
                // gauge only when it is read, not at registration.
                return (Integer) nakack2.getValue("num_messages_sent");
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.nakack2.num_messages_sent";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.nakack2.num_messages_received", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                // This uses the same by-name lookup and Integer cast as the sent counter above.
                return (Integer) nakack2.getValue("num_messages_received");
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.nakack2.num_messages_received";
            }
        });

        // The four xmit request and response counters are LongGauges, so their getters' results
        // are returned as Long, unlike the Integer message counts above.
        metricRegistry.register("com.hivemq.cluster.internal.nakack2.xmit_reqs_received", new LongGauge() {

            @Override
            @NotNull
            public Long fetchValue() {
                // The metric suffix abbreviates to reqs while the getter spells out Requests;
                // search by the literal, not the getter name, when tracing a metric.
                return nakack2.getXmitRequestsReceived();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.nakack2.xmit_reqs_received";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.nakack2.xmit_reqs_sent", new LongGauge() {

            @Override
            @NotNull
            public Long fetchValue() {
                return nakack2.getXmitRequestsSent();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.nakack2.xmit_reqs_sent";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.nakack2.xmit_rsps_received", new LongGauge() {

            @Override
            @NotNull
            public Long fetchValue() {
                // The xmit_rsps_* names pair with the getXmitResponses* getters in the same way.
                return nakack2.getXmitResponsesReceived();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.nakack2.xmit_rsps_received";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.nakack2.xmit_rsps_sent", new LongGauge() {

            @Override
            @NotNull
            public Long fetchValue() {
                return nakack2.getXmitResponsesSent();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.nakack2.xmit_rsps_sent";
            }
        });

        // Each xmit_table_* gauge that follows reads one table statistic through its own getter;
        // capacity is the only Long among them.
        metricRegistry.register("com.hivemq.cluster.internal.nakack2.xmit_table_missing_messages", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return nakack2.getXmitTableMissingMessages();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.nakack2.xmit_table_missing_messages";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.nakack2.xmit_table_num_compactions", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return nakack2.getXmitTableNumCompactions();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.nakack2.xmit_table_num_compactions";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.nakack2.xmit_table_num_moves", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return nakack2.getXmitTableNumMoves();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.nakack2.xmit_table_num_moves";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.nakack2.xmit_table_num_resizes", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return nakack2.getXmitTableNumResizes();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.nakack2.xmit_table_num_resizes";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.nakack2.xmit_table_num_purges", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return nakack2.getXmitTableNumPurges();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.nakack2.xmit_table_num_purges";
            }
        });

        // Registration order has no effect on fetching; it only decides which gauges exist after a
        // duplicate-name failure.
        metricRegistry.register("com.hivemq.cluster.internal.nakack2.non_member_messages", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return nakack2.getNonMemberMessages();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.nakack2.non_member_messages";
            }
        });

        // Both size gauges are Longs read through separate getters; the _incl_headers gauge has
        // its own getter and is not derived from this one.
        metricRegistry.register("com.hivemq.cluster.internal.nakack2.size_of_all_messages", new LongGauge() {

            @Override
            @NotNull
            public Long fetchValue() {
                return nakack2.getSizeOfAllMessages();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.nakack2.size_of_all_messages";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.nakack2.size_of_all_messages_incl_headers", new LongGauge() {

            @Override
            @NotNull
            public Long fetchValue() {
                return nakack2.getSizeOfAllMessagesInclHeaders();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.nakack2.size_of_all_messages_incl_headers";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.nakack2.xmit_table_undelivered_msgs", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                // This metric ends in undelivered_msgs while Unicast3Metrics uses
                // undelivered_messages for its similar gauge; dashboards must match each literal
                // exactly.
                return nakack2.getXmitTableUndeliveredMsgs();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.nakack2.xmit_table_undelivered_msgs";
            }
        });

        // Capacity is read as a Long although the neighbouring table gauges are Integers; changing
        // the gauge class would change the boxed type the registry sees.
        metricRegistry.register("com.hivemq.cluster.internal.nakack2.xmit_table_capacity", new LongGauge() {

            @Override
            @NotNull
            public Long fetchValue() {
                return nakack2.getXmitTableCapacity();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.nakack2.xmit_table_capacity";
            }
        });

        // This is the last registration; once it returns, all seventeen NAKACK2 gauges exist in
        // the registry.
        metricRegistry.register("com.hivemq.cluster.internal.nakack2.xmit_table_num_current_rows", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return nakack2.getXmitTableNumCurrentRows();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.nakack2.xmit_table_num_current_rows";
            }
        });
    }
}
