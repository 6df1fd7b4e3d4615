/*
 * Drives one FutureRequest to the node "receiver" through a proxy transport. The proxy records the
 * timeout of each send and answers it from a queue of scripted callbacks, run on the same
 * single-thread executor the request schedules on. A test queues answers, starts with onRetry,
 * onBusy, onRetryTick or onDenied, and then reads the request's future and the list of timeouts.
 * Removing "receiver" from nodes makes containsNode false.
 */
package app.retry;

import app.cluster.transport.ClusterCommunicationService;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import exception.UnexpectedResponseException;
import messaging.QueryFuture;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import request.Request;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A request answered by timeouts, BUSY or a lost receiver is sent again with a growing delay,
 * until an answer ends it.
 */
class RetryableRequestTest {

    static class PingRequest implements Request {
        @Override
        public String getName() {
            return "PingRequest";
        }

        @Override
        public int hashCode() {
            return 0; // no random offset: the delays are exact
        }
    }

    /**
     * In milliseconds, judging by the elapsed-time check in the busy test.
     */
    private static final long TIMEOUT = 100;

    /**
     * One thread runs the scripted answers and the scheduled resends in turn.
     */
    private final ListeningScheduledExecutorService executor =
            MoreExecutors.listeningDecorator(Executors.newSingleThreadScheduledExecutor());
    /** The timeout of each request sent, in order. */
    private final List<Long> sent = new CopyOnWriteArrayList<>();
    /** How the receiver answers each request sent, in order. */
    private final Queue<Consumer<RetryableRequest<String, PingRequest>>> answers = new ConcurrentLinkedQueue<>();
    /**
     * containsNode answers from this list, so clearing it makes the receiver look gone.
     */
    private final List<String> nodes = new CopyOnWriteArrayList<>(List.of("receiver"));

    /**
     * Each openQueueWithTimeout records args[3] and returns a future whose transform runs the next
     * queued answer on the executor. That answer calls back into the request, and the returned
     * future is the request's own. Any other call fails the test.
     */
    @SuppressWarnings("unchecked")
    private final ClusterCommunicationService sender = (ClusterCommunicationService) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[]{ClusterCommunicationService.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "openQueueWithTimeout":
                        sent.add((Long) args[3]);
                        return new QueryFuture<String, PingRequest>() {
                            @Override
                            public ListenableFuture<String> transform(final RetryableRequest<String, PingRequest> handler) {
                                return transform(handler, executor);
                            }

                            @Override
                            public ListenableFuture<String> transform(final RetryableRequest<String, PingRequest> handler, final Executor on) {
                                on.execute(() -> answers.remove().accept(handler));
                                return ((FutureRequest<String, PingRequest>) handler).getFuture();
                            }
                        };
                    case "containsNode":
                        return nodes.contains(args[0]);
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            });

    /**
     * Sets up a request to "receiver" with TIMEOUT, using the one executor for both executor
     * parameters.
     */
    private FutureRequest<String, PingRequest> request() {
        final FutureRequest<String, PingRequest> request = new RetryRequestFactory<String, PingRequest>(String.class).get();
        request.setUp("receiver", sender, new PingRequest(), TIMEOUT, executor, executor);
        return request;
    }

    @AfterEach
    void stop() {
        // shutdownNow drops any resend still scheduled, so nothing runs after the test.
        executor.shutdownNow();
    }

    @Test
    void timedOutRequestIsSentAgainWithGrowingDelayUntilAnswered() throws Exception {
        answers.add(RetryableRequest::onRetry);
        answers.add(RetryableRequest::onRetry);
        answers.add(handler -> handler.onResponse("pong"));
        final FutureRequest<String, PingRequest> request = request();

        request.onRetry();

        assertEquals("pong", request.getFuture().get(5, TimeUnit.SECONDS));
        assertEquals(List.of(150L, 200L, 250L), sent);
    }

    @Test
    void delayStopsGrowingAtTwentyTimesTheTimeout() throws Exception {
        for (int i = 0; i < 45; i++) {
            answers.add(RetryableRequest::onRetry);
        }
        answers.add(handler -> handler.onResponse("pong"));
        final FutureRequest<String, PingRequest> request = request();

        request.onRetry();

        assertEquals("pong", request.getFuture().get(5, TimeUnit.SECONDS));
        assertEquals(46, sent.size());
        assertEquals(20 * TIMEOUT, sent.get(sent.size() - 1));
        assertEquals(20 * TIMEOUT, sent.stream().mapToLong(Long::longValue).max().getAsLong());
    }

    @Test
    void busyReceiverIsAskedAgainAfterTheDelay() throws Exception {
        answers.add(handler -> handler.onResponse("pong"));
        final FutureRequest<String, PingRequest> request = request();
        final long start = System.nanoTime();

        request.onBusy();

        assertEquals("pong", request.getFuture().get(5, TimeUnit.SECONDS));
        assertTrue(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start) >= TIMEOUT);
        assertEquals(List.of(150L), sent);
    }

    @Test
    void retryStopsWhenTheReceiverLeftAndDeniedFails() throws Exception {
        final FutureRequest<String, PingRequest> gone = request();
        nodes.clear();
        gone.onRetryTick();
        assertNull(gone.getFuture().get(5, TimeUnit.SECONDS));
        assertTrue(sent.isEmpty());

        final FutureRequest<String, PingRequest> denied = request();
        denied.onDenied();
        final ExecutionException e = assertThrows(ExecutionException.class, () -> denied.getFuture().get(5, TimeUnit.SECONDS));
        assertInstanceOf(UnexpectedResponseException.class, e.getCause());
    }
}
