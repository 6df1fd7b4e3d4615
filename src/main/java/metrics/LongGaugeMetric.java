package metrics;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import monitoring.MetricNames;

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

        // Unchecked cast. The value is passed through unconverted, so a gauge whose value is null
        // yields a future holding null.
        @SuppressWarnings("unchecked") final Gauge<Long> gauge =
                (Gauge<Long>) registry.getGauges().get(MetricNames.LONG_GAUGE.getName());

        // A missing gauge yields 0.
        return Futures.immediateFuture(gauge != null ? gauge.getValue() : 0L);
    }
}
