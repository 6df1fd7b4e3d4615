/*
 * Checks the FutureUtils helpers on futures that are already complete or set by hand: allOf waits
 * for every input and reports one failure as it is or several inside a CombinedException; flatten
 * unwraps nested futures; flattenSets unites sets; failures reach callbacks and chained futures.
 * Every get waits at most 5 seconds.
 */
package app.futures;

import app.core.CoreModule;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Guice;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class FutureUtilsTest {

    @BeforeAll
    static void injectDelegate() {
        // Only the side effects of building the injector matter; the injector itself is discarded.
        Guice.createInjector(new CoreModule());
    }

    @Test
    void combinesFlattensAndTransformsFutures() throws Exception {
        final SettableFuture<Void> first = SettableFuture.create();
        final SettableFuture<Void> second = SettableFuture.create();
        final ListenableFuture<Void> both = FutureUtils.allOf(first, second);
        first.set(null);
        // With one input still pending, the combined future is not done.
        assertFalse(both.isDone());
        second.set(null);
        assertNull(both.get(5, TimeUnit.SECONDS));

        final ListenableFuture<String> flat = FutureUtils.flatten(Futures.immediateFuture(Futures.immediateFuture("inner")));
        assertEquals("inner", flat.get(5, TimeUnit.SECONDS));

        // The value 42 is discarded; only completion is kept.
        assertNull(FutureUtils.transformToVoid(Futures.immediateFuture(42)).get(5, TimeUnit.SECONDS));

        final ListenableFuture<Set<String>> sets = FutureUtils.flattenSets(
                Futures.immediateFuture(List.of(ImmutableSet.of("a"), ImmutableSet.of("b", "a"))));
        // The duplicate "a" collapses in the union.
        assertEquals(Set.of("a", "b"), sets.get(5, TimeUnit.SECONDS));
    }

    @Test
    void allOfPassesOneFailureOnAndCombinesSeveral() {
        final RuntimeException one = new RuntimeException("one");
        final ExecutionException single = assertThrows(ExecutionException.class, () -> FutureUtils.allOf(ImmutableList.of(
                Futures.immediateFuture(null), Futures.immediateFailedFuture(one))).get(5, TimeUnit.SECONDS));
        // With a single failure, the cause is the very same exception, not a wrapper.
        assertSame(one, single.getCause());

        final ExecutionException several = assertThrows(ExecutionException.class, () -> FutureUtils.allOf(ImmutableList.of(
                Futures.<Void>immediateFailedFuture(one), Futures.<Void>immediateFailedFuture(new RuntimeException("two"))))
                .get(5, TimeUnit.SECONDS));
        // Two failures come back together in a CombinedException that holds both throwables.
        assertEquals(2, ((CombinedException) several.getCause()).getThrowables().size());
    }

    @Test
    void failuresReachCallbacksAndChainedFutures() throws Exception {
        final SettableFuture<Throwable> reported = SettableFuture.create();
        final IllegalStateException failure = new IllegalStateException("failed");
        FutureUtils.addCallback(Futures.immediateFailedFuture(failure),
                FutureCallbackFactory.forValue(value -> fail("no value expected")).withFailure(reported::set));
        assertSame(failure, reported.get(5, TimeUnit.SECONDS));

        final SettableFuture<String> chained = SettableFuture.create();
        // chain passes the failure of the source future on to the target future.
        FutureUtils.chain(Futures.immediateFailedFuture(failure), chained);
        assertSame(failure, assertThrows(ExecutionException.class, () -> chained.get(5, TimeUnit.SECONDS)).getCause());

        // A null in place of an inner future gives null as the result instead of a failure.
        final ListenableFuture<String> nullInner = FutureUtils.flatten(Futures.immediateFuture(null));
        assertNull(nullInner.get(5, TimeUnit.SECONDS));
    }
}
