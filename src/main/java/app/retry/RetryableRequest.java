package app.retry;

import request.Request;

import app.cluster.transport.ClusterCommunicationService;

import annotation.NotNull;
import annotation.Nullable;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableScheduledFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a single request to a receiver, which is retried with a growing delay.
 * <p>
 * The request has several parameters which need to be configured through
 * {@link #setUp} before it can be used properly.
 *
 * @param <S> The type of the expected response
 * @param <Q> The type of the request
 */
public abstract class RetryableRequest<S, Q extends Request> {

    private static final Logger LOG = LoggerFactory.getLogger(RetryableRequest.class);

    protected String receiverName;
    protected ClusterCommunicationService sender;
    protected Q request;
    protected long timeout;
    protected ListeningScheduledExecutorService executor;
    protected ListeningScheduledExecutorService retryExecutor;
    protected long nextDelay;
    protected FutureCallback callback;

    /**
     * Holds the one scheduled retry task being tracked; null means none. RetryCallback clears it
     * once that task completes.
     */
    private final AtomicReference<ListenableScheduledFuture> pendingFuture = new AtomicReference<>();

    /**
     * Sets up all parameters and creates the {@link RetryCallback retry callback}.
     *
     * @param receiverName  is the name of the receiver of the message.
     * @param sender        {@link ClusterCommunicationService} that sends the request.
     * @param request       representing the message to be sent out.
     * @param timeout       is the base delay in milliseconds for retries.
     * @param executor      schedules retries.
     * @param retryExecutor a second executor kept for the request.
     */
    public final void setUp(String receiverName,
                            ClusterCommunicationService sender,
                            Q request,
                            long timeout,
                            ListeningScheduledExecutorService executor,
                            ListeningScheduledExecutorService retryExecutor) {
        this.receiverName = receiverName;
        this.sender = sender;
        this.request = request;
        this.timeout = timeout;
        this.executor = executor;
        this.retryExecutor = retryExecutor;
        // Spreads the first delay per request. For example, timeout 1000 and hashCode 2345 give
        // 1000 + 345 = 1345 ms. A negative hashCode shortens the delay instead.
        nextDelay = timeout + randomizedOffset(timeout);

        callback = createCallback(request);
    }

    /**
     * @return whether {@link #setUp} ran, so that a re-send keeps the grown delay.
     */
    public final boolean isSetUp() {
        return sender != null;
    }

    /**
     * Returns a hashcode-based offset, so that different requests get slightly different delays.
     *
     * @param bound The bound for the offset.
     * @return a value whose magnitude is below {@code bound}.
     */
    protected long randomizedOffset(long bound) {
        // Timeout must be non-zero, or the remainder throws ArithmeticException. The result has
        // the sign of the hashCode.
        return request.hashCode() % bound;
    }

    /**
     * @param response of the expected type. May be {@code null}.
     */
    public abstract void onResponse(@Nullable S response);

    public abstract void onDenied();

    public abstract void onNotResponsible();

    public abstract void onRetryTick();

    /**
     * @param t exception which has occurred.
     */
    public abstract void onFailure2(Throwable t);

    public abstract void onRetry();

    public abstract void onBusy();

    public abstract void onUnreachable();

    protected void scheduleRetry(Runnable runnable) {
        scheduleRetry(runnable, executor);
    }

    /**
     * Runs the task after the fixed timeout, not nextDelay. A shut-down executor drops the task
     * with only a trace log.
     */
    protected void scheduleRetry(Runnable runnable, ListeningScheduledExecutorService service) {
        if (!service.isShutdown()) {
            service.schedule(runnable, timeout, TimeUnit.MILLISECONDS);
        } else {
            LOG.trace("Not retrying request with timeout delay, because Corvane is already shutting down");
        }
    }

    protected void retryWith(Class<S> responseClass, ListeningScheduledExecutorService service) {
        // A new task is tracked only when none is pending. The callback runs on the same executor
        // and empties the slot again.
        if (pendingFuture.compareAndSet(null, scheduleRetryTask(responseClass, service))) {
            Futures.addCallback(pendingFuture.get(), callback, service);
        }
    }

    protected void retryWith(Class<S> responseClass) {
        retryWith(responseClass, executor);
    }

    @NotNull
    private ListenableScheduledFuture scheduleRetryTask(final Class<S> responseClass, ListeningScheduledExecutorService service) {
        return service.schedule(new Runnable() {
            @Override
            public void run() {
                retryAfterDelay(responseClass);
            }
        }, nextDelay, TimeUnit.MILLISECONDS);
    }

    /**
     * Sends at once on the default executor. Only the delay value grows here.
     */
    protected void retryAfterDelay(final Class<S> responseClass) {
        retryWithBackoff(responseClass, executor);
    }

    protected void retryWithBackoff(Class<S> responseClass, ExecutorService service) {
        // the delay grows until it reaches 20 times the timeout
        if (nextDelay < timeout * 20) {
            // Each step adds half the timeout plus half the offset: 500 + 172 = 672 ms for the
            // numbers above. The check runs before the step, so the last step can overshoot 20 ×
            // timeout.
            nextDelay += (timeout / 2) + (randomizedOffset(timeout) / 2);
        }
        // Registers this request itself for the outcome, run on the given service, and passes the
        // grown nextDelay.
        sender.openQueueWithTimeout(request, receiverName, responseClass, nextDelay).transform(this, service);
    }

    @NotNull
    private FutureCallback createCallback(Q request) {
        return new RetryCallback<>(request, pendingFuture);
    }

    /**
     * Only empties the pending slot so a later retryWith can schedule again. Failures are logged
     * and never passed to the future.
     */
    private static class RetryCallback<Q> implements FutureCallback {

        private static final Logger LOG = LoggerFactory.getLogger(RetryCallback.class);

        private final Q request;
        private final AtomicReference<ListenableScheduledFuture> pending;

        public RetryCallback(Q request, AtomicReference<ListenableScheduledFuture> pending) {
            this.request = request;
            this.pending = pending;
        }

        @Override
        public void onSuccess(@Nullable Object result) {
            pending.set(null);
        }

        @Override
        public void onFailure(Throwable throwable) {
            LOG.error("Exception during scheduled retry for {}.", request.getClass(), throwable);
            pending.set(null);
        }
    }
}
