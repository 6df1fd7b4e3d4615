/*
 * Reads a second integer gauge from the metric registry and returns its value in a completed
 * future.
 */
package metrics;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import annotation.NotNull2;

import javax.inject.Inject;

@LazySingleton
public class IntegerGaugeMetricTwo implements MetricSupplier<Integer> {

    @NotNull2
    private final MetricRegistry registry;

    @Inject
    public IntegerGaugeMetricTwo(@NotNull2 final MetricRegistry registry) {
        this.registry = registry;
    }

    @NotNull2
    @Override
    public ListenableFuture<Integer> getValue() {

        final Gauge<?> gauge = registry.getGauges().get(MetricNames.INTEGER_GAUGE_TWO.getName());

        // A missing gauge or a null value gives 0; any Number is narrowed with intValue, so 3.7
        // becomes 3.
        return Futures.immediateFuture(gauge != null && gauge.getValue() != null ? ((Number) gauge.getValue()).intValue() : 0);
    }
}
