/*
 * Exposes flow-control statistics of an MFC protocol as six gauges in a Dropwizard MetricRegistry:
 * five integer counters and one double average. registerMetrics is a one-shot call per registry,
 * since MetricRegistry.register rejects a name that is already present with
 * IllegalArgumentException. Each anonymous gauge holds the mfc reference and calls its getter
 * whenever fetchValue runs.
 */
package app.metrics;

import annotation.NotNull;

import com.codahale.metrics.MetricRegistry;

import org.jgroups.protocols.MFC;

public class MfcMetrics {

    /**
     * Registration runs in source order; if one register call throws, the gauges before it stay
     * registered and the ones after it are not added.
     */
    public static void registerMetrics(final MetricRegistry metricRegistry, @NotNull final MFC mfc) {
        // Every metric name here is written twice, in the register call and in metricName; both
        // strings must stay identical.
        metricRegistry.register("com.hivemq.cluster.internal.mfc.number_of_blockings", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return mfc.getNumberOfBlockings();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.mfc.number_of_blockings";
            }
        });

        // This is the only DoubleGauge in this method, so fetchValue returns a boxed Double
        // instead of an Integer.
        metricRegistry.register("com.hivemq.cluster.internal.mfc.average_time_blocked", new DoubleGauge() {

            @Override
            @NotNull
            public Double fetchValue() {
                return mfc.getAverageTimeBlocked();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.mfc.average_time_blocked";
            }
        });

        // These names match those in UfcMetrics except for the mfc segment, so both sets can live
        // in one registry without a name collision.
        metricRegistry.register("com.hivemq.cluster.internal.mfc.number_of_credit_requests_received", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return mfc.getNumberOfCreditRequestsReceived();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.mfc.number_of_credit_requests_received";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.mfc.number_of_credit_requests_sent", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return mfc.getNumberOfCreditRequestsSent();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.mfc.number_of_credit_requests_sent";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.mfc.number_of_credit_responses_received", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return mfc.getNumberOfCreditResponsesReceived();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.mfc.number_of_credit_responses_received";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.mfc.number_of_credit_responses_sent", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return mfc.getNumberOfCreditResponsesSent();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.mfc.number_of_credit_responses_sent";
            }
        });
    }
}
