/*
 * Reports the node's total CPU gauge as a long, read synchronously from the metric registry and
 * returned in a completed future.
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
public class CpuTotalMetric implements MetricSupplier<Long> {

    /**
     * The gauge of the use of all cores of the node in percent, which {@link MetricsCollector} registers.
     */
    static final String NAME = "com.hivemq.system.os.global.cpu.total.total";

    private final MetricRegistry registry;

    @Inject
    public CpuTotalMetric(final MetricRegistry registry) {
        this.registry = registry;
    }

    @NotNull2
    @Override
    public ListenableFuture<Long> getValue() {

        // The gauge is looked up on every call, so one registered later is picked up.
        final Gauge<?> gauge =
                registry.getGauges().get(NAME);

        // There are three outcomes: a missing gauge gives -1, a present gauge with a null value
        // gives null, and otherwise the number is truncated, so 37.9 becomes 37.
        if (gauge != null) {
            return Futures.immediateFuture(gauge.getValue() == null ? null : ((Number) gauge.getValue()).longValue());
        }

        return Futures.immediateFuture(-1L);
    }
}
