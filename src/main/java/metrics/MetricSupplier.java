/*
 * Common contract: each supplier hands out its reading as a future.
 */
package metrics;

import com.google.common.util.concurrent.ListenableFuture;

import annotation.NotNull2;

public interface MetricSupplier<T> {

    @NotNull2
    ListenableFuture<T> getValue();
}
