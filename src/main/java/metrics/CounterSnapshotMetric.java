/*
 * Reads one named counter from the metric registry and pairs its count with the current time,
 * returning the snapshot in an already-completed future.
 */
package metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import model.CounterSnapshot;

import annotation.NotNull2;

import javax.inject.Inject;

@LazySingleton
public class CounterSnapshotMetric implements MetricSupplier<CounterSnapshot> {

    @NotNull2
    private final MetricRegistry registry;

    @Inject
    public CounterSnapshotMetric(@NotNull2 final MetricRegistry registry) {
        this.registry = registry;
    }

    @NotNull2
    @Override
    public ListenableFuture<CounterSnapshot> getValue() {

        final Counter counter = registry.getCounters().get(MetricNames.COUNTER_SNAPSHOT.getName());

        final CounterSnapshot counterSnapshot;

        // When the counter is not registered, the future still exists but holds null, so consumers
        // must expect a null snapshot.
        if (counter != null) {

            // The timestamp is the moment of this call, not the moment the counter last changed.
            counterSnapshot = new CounterSnapshot(
                    System.currentTimeMillis(),
                    counter.getCount());

        } else {

            counterSnapshot = null;
        }

        return Futures.immediateFuture(counterSnapshot);
    }
}
