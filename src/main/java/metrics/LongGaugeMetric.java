package metrics;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import annotation.NotNull2;

import javax.inject.Inject;

@LazySingleton
public class LongGaugeMetric implements MetricSupplier<Long> {

    @NotNull2
    private final MetricRegistry registry;

    @Inject
    public LongGaugeMetric(@NotNull2 final MetricRegistry registry) {
        this.registry = registry;
    }

    @NotNull2
    @Override
    public ListenableFuture<Long> getValue() {

        final Gauge<?> gauge = registry.getGauges().get(MetricNames.LONG_GAUGE.getName());

        // A missing gauge or a null value yields 0. Any number is converted, so a gauge of another
        // number type is read too.
        return Futures.immediateFuture(gauge != null && gauge.getValue() != null ? ((Number) gauge.getValue()).longValue() : 0L);
    }
}
