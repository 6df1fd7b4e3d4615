package async;

import annotation.NotNull;
import annotation.Nullable;

import com.google.common.util.concurrent.SettableFuture;
import com.hivemq.extension.sdk.api.async.Async;

import context.ConsumerContext;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

/**
 * An output that an extension may finish later: {@link #async(Duration)} makes it async, and its
 * future is set true when the extension resumes it, or false when the timeout passes first.
 */
public class AsyncOutputBase<T> implements Async<T> {

    private final @NotNull ConsumerContext context;
    private volatile @Nullable SettableFuture<Boolean> future;

    public AsyncOutputBase(@NotNull final ConsumerContext context) {
        this.context = context;
    }

    public synchronized @NotNull Async<T> async(@NotNull final Duration timeout) {
        if (future != null) {
            throw new IllegalStateException("async must not be called more than once");
        }
        final SettableFuture<Boolean> settable = SettableFuture.create();
        future = settable;
        context.getScheduler().schedule(() -> settable.set(false), timeout.toMillis(), TimeUnit.MILLISECONDS);
        return this;
    }

    @Override
    public void resume() {
        final SettableFuture<Boolean> settable = future;
        if (settable != null) {
            settable.set(true);
        }
    }

    public boolean isAsync() {
        return future != null;
    }

    public @Nullable SettableFuture<Boolean> getFuture() {
        return future;
    }
}
