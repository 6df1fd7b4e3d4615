/*
 * Registers four integer gauges for a STABLE protocol in a Dropwizard MetricRegistry, each calling
 * a getter on the captured stable instance whenever its value is fetched. The method is meant to
 * be called once per registry, since MetricRegistry.register throws IllegalArgumentException when
 * a name is already taken.
 */
package app.metrics;

import annotation.NotNull;

import com.codahale.metrics.MetricRegistry;

import org.jgroups.protocols.pbcast.STABLE;

public class StableMetrics {

    public static void registerMetrics(final MetricRegistry metricRegistry, @NotNull final STABLE stable) {
        // Each name is com.hivemq.cluster.internal.stable followed by the counter's name;
        // metricName repeats the same literal and must stay in step with it.
        metricRegistry.register("com.hivemq.cluster.internal.stable.stable_sent", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return stable.getStableSent();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.stable.stable_sent";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.stable.stable_received", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return stable.getStableReceived();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.stable.stable_received";
            }
        });

        // If this name is already taken, register throws here: the two stable_* gauges above
        // remain registered and stability_received is never added.
        metricRegistry.register("com.hivemq.cluster.internal.stable.stability_sent", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return stable.getStabilitySent();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.stable.stability_sent";
            }
        });

        metricRegistry.register("com.hivemq.cluster.internal.stable.stability_received", new IntegerGauge() {

            @Override
            @NotNull
            public Integer fetchValue() {
                return stable.getStabilityReceived();
            }

            @Override
            @NotNull
            public String metricName() {
                return "com.hivemq.cluster.internal.stable.stability_received";
            }
        });
    }
}
