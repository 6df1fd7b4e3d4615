/*
 * Reports heap in use as committed heap minus its free part; for example, 512 MB committed with
 * 200 MB free gives 312 MB. getMaxMemory gives the upper limit the heap may grow to.
 */
package metrics;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import annotation.NotNull2;

@LazySingleton
public class HeapMemoryMetric implements MetricSupplier<Long> {

    private final Runtime runtime = Runtime.getRuntime();

    @NotNull2
    @Override
    public ListenableFuture<Long> getValue() {
        return Futures.immediateFuture(runtime.totalMemory() - runtime.freeMemory());
    }

    public long getMaxMemory() {
        return runtime.maxMemory();
    }
}
