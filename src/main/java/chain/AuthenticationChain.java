/*
 * Runs authentication steps one at a time for each AuthenticationContext. execute chains each
 * function behind the last future recorded for that context in lastTurns. runTurn runs the
 * function on the injected executor with the extension's class loader set as the context loader,
 * and the turn completes when the context's turn-over future does. A step that fails leads to
 * callback.onFailure and context.abort, then onResult as for any other turn.
 */
package chain;

import annotation.NotNull;

import app.executor.BackgroundExecutor;

import authentication.AuthenticationContext;
import authentication.AuthenticationRequest;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import executor.AbstractResultCallback;
import executor.ClassLoaderFunction;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

/**
 * Runs the extension authenticators of a login one after the other on the Control Center
 * executor, each with its extension's class loader, and hands the context to the callback each
 * time one has decided.
 */
@LazySingleton
public class AuthenticationChain {

    private final @NotNull ListeningExecutorService executor;
    /**
     * The tail future for each context, which the next execute call waits on. Keys rely on
     * AuthenticationContext's equals and hashCode.
     */
    private final @NotNull Map<AuthenticationContext, ListenableFuture<?>> lastTurns = new ConcurrentHashMap<>();

    @Inject
    public AuthenticationChain(@BackgroundExecutor @NotNull final ListeningExecutorService executor) {
        this.executor = executor;
    }

    /**
     * Queues the function behind those queued before on the same context; it runs when their
     * turns are over, however they ended.
     */
    public void execute(@NotNull final AbstractResultCallback<AuthenticationContext> callback,
                        @NotNull final AuthenticationRequest request,
                        @NotNull final AuthenticationContext context,
                        @NotNull final ClassLoaderFunction function) {
        // ConcurrentHashMap.compute is atomic per key, so two concurrent calls on one context
        // cannot both chain onto the same tail. whenAllComplete also waits for a tail that failed,
        // and callAsync starts the new turn only after that.
        final ListenableFuture<?> turn = lastTurns.compute(context, (key, previous) -> previous == null
                ? runTurn(callback, request, context, function)
                : Futures.whenAllComplete(previous).callAsync(() -> runTurn(callback, request, context, function), MoreExecutors.directExecutor()));
        // The two-argument remove deletes the entry only while it still maps to this turn.
        // Example: turns A and B are queued on one context, and A ends after B was chained;
        // remove(context, A) finds B and leaves it in place.
        turn.addListener(() -> lastTurns.remove(context, turn), MoreExecutors.directExecutor());
    }

    private @NotNull ListenableFuture<?> runTurn(@NotNull final AbstractResultCallback<AuthenticationContext> callback,
                                                 @NotNull final AuthenticationRequest request,
                                                 @NotNull final AuthenticationContext context,
                                                 @NotNull final ClassLoaderFunction function) {
        final ListenableFuture<ListenableFuture<Boolean>> called = executor.submit(() -> {
            // The turn-over future is obtained before the function runs, and the task returns it,
            // so the submitted future nests it.
            final ListenableFuture<Boolean> turnOver = context.startTurn();
            final Thread thread = Thread.currentThread();
            final ClassLoader previousLoader = thread.getContextClassLoader();
            try {
                thread.setContextClassLoader(function.getClassLoader());
                function.apply(request, context);
            } finally {
                // Restored in finally, so the executor thread does not keep the extension's loader
                // after this task, even when apply throws.
                thread.setContextClassLoader(previousLoader);
            }
            // A function that finds the login decided does not mark the context itself.
            context.markFinished();
            // If apply throws, markFinished is skipped and the exception fails the submitted
            // future instead.
            return turnOver;
        });
        // transformAsync unwraps the nested future. catching then turns a failure from the task,
        // apply or the turn-over future into onFailure, an abort of the context and the value
        // false.
        final ListenableFuture<Boolean> turnOver = Futures.catching(
                Futures.transformAsync(called, future -> future, MoreExecutors.directExecutor()),
                Throwable.class, throwable -> {
                    callback.onFailure(throwable);
                    context.abort();
                    return false;
                }, MoreExecutors.directExecutor());
        // Reached after a result or after the failure handling, so onResult follows onFailure for
        // a failed step. The returned future completes only after onResult returns.
        return Futures.transform(turnOver, decided -> {
            callback.onResult(context);
            return decided;
        }, MoreExecutors.directExecutor());
    }
}
