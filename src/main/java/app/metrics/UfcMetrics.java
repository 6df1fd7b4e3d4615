/*
 * Publishes six gauges for a UFC protocol in a Dropwizard MetricRegistry, one double average and
 * five integer counters, each fetching its value live from the captured ufc instance. The names
 * mirror those in MfcMetrics with ufc in place of mfc, so both protocols' metrics can coexist in
 * one registry. Calling registerMetrics twice on the same registry fails, because
 * MetricRegistry.register throws IllegalArgumentException for an existing name.
 */
package app.metrics;

import annotations.NotNull;

import com.codahale.metrics.MetricRegistry;

import org.jgroups.protocols.UFC;

public class UfcMetrics {

    /**
     * Every gauge captures the ufc reference, which stays reachable from the registry until those
     * gauges are removed.
     */
    public static void registerMetrics(final MetricRegistry metricRegistry, @NotNull final UFC ufc) {
        // This average is registered first, whereas MfcMetrics registers its average last; the
        // order only matters when a duplicate name makes a register call throw partway through.
        metricRegistry.register("com.hivemq.cluster.internal.ufc.average_time_blocked", new DoubleGauge() {

            @Override
            @NotNull
            public Double fetchValue() {
                return ufc.getAverageTimeBlocked();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.ufc.average_time_blocked";
            }
        });

        // The string given to register must equal what metricName returns; change both together.
        metricRegistry.register("com.hivemq.cluster.internal.ufc.number_of_blockings", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return ufc.getNumberOfBlockings();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.ufc.number_of_blockings";
            }
        });

        // Credit counters come in pairs, received then sent, first for requests and then for
        // responses.
        metricRegistry.register("com.hivemq.cluster.internal.ufc.number_of_credit_requests_received", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return ufc.getNumberOfCreditRequestsReceived();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.ufc.number_of_credit_requests_received";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.ufc.number_of_credit_requests_sent", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return ufc.getNumberOfCreditRequestsSent();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.ufc.number_of_credit_requests_sent";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.ufc.number_of_credit_responses_received", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return ufc.getNumberOfCreditResponsesReceived();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.ufc.number_of_credit_responses_received";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.ufc.number_of_credit_responses_sent", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return ufc.getNumberOfCreditResponsesSent();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.ufc.number_of_credit_responses_sent";
            }
        });
    }
}
