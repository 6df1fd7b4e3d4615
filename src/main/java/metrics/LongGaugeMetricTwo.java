/*
 * Returns a second long gauge from the registry in a completed future, defaulting to 0.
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
public class LongGaugeMetricTwo implements MetricSupplier<Long> {

    @NotNull2
    private final MetricRegistry registry;

    @Inject
    public LongGaugeMetricTwo(@NotNull2 final MetricRegistry registry) {
        this.registry = registry;
    }

    @NotNull2
    @Override
    public ListenableFuture<Long> getValue() {

        final Gauge<?> gauge = registry.getGauges().get(MetricNames.LONG_GAUGE_TWO.getName());

        // The gauge value is read once into a local, so the null check and the conversion see the
        // same value. A missing gauge or a null value both give 0, and 12.8 becomes 12.
        final Object value = gauge != null ? gauge.getValue() : null;
        return Futures.immediateFuture(value != null ? ((Number) value).longValue() : 0L);
    }
}
