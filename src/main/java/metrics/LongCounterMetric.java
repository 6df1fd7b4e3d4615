/*
 * Returns the current count of one named registry counter in an already-completed future.
 */
package metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import annotation.NotNull2;

import javax.inject.Inject;

@LazySingleton
public class LongCounterMetric implements MetricSupplier<Long> {

    @NotNull2
    private final MetricRegistry registry;

    @Inject
    public LongCounterMetric(@NotNull2 final MetricRegistry registry) {
        this.registry = registry;
    }

    @NotNull2
    @Override
    public ListenableFuture<Long> getValue() {

        // The counter is looked up anew on each call.
        final Counter counter = registry.getCounters().get(MetricNames.LONG_COUNTER.getName());

        // An unregistered counter gives 0, so an absent counter and one never incremented look the
        // same.
        return Futures.immediateFuture(counter != null ? counter.getCount() : 0L);
    }
}
