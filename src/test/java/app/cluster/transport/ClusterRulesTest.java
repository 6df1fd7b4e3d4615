/*
 * Starts two nodes once for the whole class, each given the same list of static ports, and sends
 * requests from node1 to node2 to see which handler callback each kind of answer reaches.
 * ResponseAwaitingRetry is used where a request must end in a value or in a failure. The nested
 * Handler turns every retry-type callback into a failure, so that a test can observe the retry as
 * an exception. Every test shares node1 and node2, and one test replaces node2; this class sets no
 * method order.
 */
package app.cluster.transport;

import app.retry.FutureRequest;
import app.retry.ResponseAwaitingRetry;
import client.model.ClientSession;
import client.request.AllClientsRequest;
import client.request.ClientDataRequest;
import client.request.ClientSessionGetRequest;
import com.google.common.util.concurrent.ListenableFuture;
import core.RequestReceiverRegistry;
import exception.UnexpectedResponseException;
import exceptions.RequestFailedException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import request.Request;
import trace.TraceChunkGetRequest;
import trace.TraceListFilesRequest;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * How the answers of a node reach the handler of the sender: timeouts and BUSY are sent again,
 * NOT_RESPONSIBLE, DENIED and FAILED (an unknown request class) fail the request, a node that is
 * not there is unreachable, a callback that throws fails the request, a node that starts again
 * under its id joins again, and a node without a cluster section is a cluster of one.
 */
@Timeout(value = 120, unit = TimeUnit.SECONDS)
class ClusterRulesTest {

    /**
     * Shared by all tests; node2 is reassigned by the restart test.
     */
    private static TestNode node1;
    private static TestNode node2;
    /**
     * Kept so that a restarted node2 gets the same port and the same peer list.
     */
    private static int[] ports;

    @BeforeAll
    static void startTwoNodes() throws Exception {
        // Both nodes receive the full port list, so each can find the other.
        ports = TestNode.freePorts(2);
        node1 = TestNode.start("node1", TestNode.cluster(ports[0], "", ports), new TestReceivers());
        node2 = TestNode.start("node2", TestNode.cluster(ports[1], "", ports), new TestReceivers());
        // Tests begin only after each node sees two members.
        node1.awaitMembers(2);
        node2.awaitMembers(2);
    }

    @AfterAll
    static void stop() {
        node1.close();
        node2.close();
    }

    /**
     * Waits up to 20 seconds and returns the cause wrapped in the ExecutionException. The test
     * fails if the future completes normally or times out, because a TimeoutException is not the
     * expected type.
     */
    private static <S> Throwable failure(final ListenableFuture<S> future) {
        return assertThrows(ExecutionException.class, () -> future.get(20, TimeUnit.SECONDS)).getCause();
    }

    private static TestReceivers.LateReceiver lateReceiver() {
        // Looks up the receiver that node2 registered for TraceChunkGetRequest. The cast assumes
        // it is a LateReceiver, whose calls map keeps a count per request key.
        return (TestReceivers.LateReceiver) node2.get(RequestReceiverRegistry.class).getReceivers().get(TraceChunkGetRequest.class);
    }

    @Test
    void requestWithoutAnswerInTimeIsSentAgain() throws Exception {
        // The request uses a 500 ms timeout. Two calls under the key silent, followed by the
        // answer, show that the first send went unanswered in time and was sent once more.
        final String answer = node1.service().openQueueWithTimeout(new TraceChunkGetRequest("silent", 0), "node2", String.class, 500)
                .transform(new ResponseAwaitingRetry<>(String.class)).get(20, TimeUnit.SECONDS);
        assertEquals("silent", answer);
        assertEquals(2, lateReceiver().calls.get("silent").get());
    }

    @Test
    void busyReceiverIsAskedAgain() throws Exception {
        // Same receiver under the key busy: two calls show that after the first answer the request
        // was sent exactly once more.
        final String answer = node1.service().openQueue(new TraceChunkGetRequest("busy", 1), "node2", String.class)
                .transform(new ResponseAwaitingRetry<>(String.class)).get(20, TimeUnit.SECONDS);
        assertEquals("busy", answer);
        assertEquals(2, lateReceiver().calls.get("busy").get());
    }

    @Test
    void notResponsibleReachesTheHandler() {
        // node2 is expected to answer NOT_RESPONSIBLE, and ResponseAwaitingRetry fails with
        // exactly this message.
        final Throwable cause = failure(node1.service().openQueue(new ClientSessionGetRequest("key"), "node2", ClientSession.class)
                .transform(new ResponseAwaitingRetry<>(ClientSession.class)));
        assertInstanceOf(UnexpectedResponseException.class, cause);
        assertEquals("Response was 'NOT RESPONSIBLE'.", cause.getMessage());
    }

    @Test
    void requestOfAClassWithoutReceiverFails() {
        // Precondition: node2 has no receiver for AllClientsRequest, so the request can only fail.
        assertNull(node2.get(RequestReceiverRegistry.class).getReceivers().get(AllClientsRequest.class));
        assertInstanceOf(RequestFailedException.class, failure(node1.service()
                .openQueue(AllClientsRequest.INSTANCE, "node2", Void.class).transform(new ResponseAwaitingRetry<>(Void.class))));
    }

    @Test
    void nodeThatIsNotThereIsUnreachable() {
        // node9 is not a member, and the failure message has to name it.
        final Throwable cause = failure(node1.service().openQueue(new ClientDataRequest("c"), "node9", ClientSession.class)
                .transform(new ResponseAwaitingRetry<>(ClientSession.class)));
        assertInstanceOf(RequestFailedException.class, cause);
        assertTrue(cause.getMessage().contains("node9"), cause.getMessage());
    }

    @Test
    void callbackThatThrowsFailsTheRequest() {
        // FutureRequest throws on DENIED
        final Throwable denied = failure(node1.service().openQueue(new TraceListFilesRequest("dir", "*"), "node2", Void.class)
                .transform(new Handler<>()));
        // A plain Handler keeps FutureRequest's handling of DENIED, which must end in
        // UnexpectedResponseException.
        assertInstanceOf(UnexpectedResponseException.class, denied);

        // The same instance has to come back, so the future carries the callback's own exception
        // and not a wrapper.
        final IllegalStateException thrown = new IllegalStateException("callback failed");
        final Throwable failed = failure(node1.service().openQueue(new ClientDataRequest("c"), "node2", ClientSession.class)
                .transform(new Handler<ClientSession, ClientDataRequest>() {
                    @Override
                    public void onResponse(final ClientSession response) {
                        throw thrown;
                    }
                }));
        assertSame(thrown, failed);
    }

    @Test
    void nodeNotConnectedRetriesLater() throws Exception {
        // The service comes from TestNode.injector with an empty configuration, not from a started
        // TestNode. The test expects a send from it to node2 to end in a retry tick.
        final ClusterCommunicationService unconnected = TestNode.injector("idle", "").getInstance(ClusterCommunicationService.class);
        final Handler<ClientSession, ClientDataRequest> handler = new Handler<>() {
            @Override
            public void onRetryTick() {
                // Completes the future with a session whose client id is tick. Seeing tick proves
                // that the send was deferred to a retry tick rather than failed.
                future.set(new ClientSession("tick", false, null, 0, 0, 0, null, null));
            }
        };
        assertEquals("tick", unconnected.openQueue(new ClientDataRequest("c"), "node2", ClientSession.class)
                .transform(handler).get(10, TimeUnit.SECONDS).getClientId());
    }

    @Test
    void nodeThatStartsAgainUnderItsIdJoinsTheNextView() throws Exception {
        // node2 is closed first so that node1's view drops to one member before the same id starts
        // again on the same port.
        node2.close();
        node1.awaitMembers(1);
        node2 = TestNode.start("node2", TestNode.cluster(ports[1], "", ports), new TestReceivers());
        node1.awaitMembers(2);
        node2.awaitMembers(2);
    }

    @Test
    void nodeWithoutClusterSectionIsAClusterOfOne() throws Exception {
        // An empty configuration means there is no cluster section at all.
        try (TestNode alone = TestNode.start("alone", "", new TestReceivers())) {
            alone.awaitMembers(1);
            // Without a cluster section, the transport is expected to bind to loopback.
            assertEquals("127.0.0.1", alone.service().getChannel().getProtocolStack().getTransport().getBindAddress().getHostAddress());
            // In a cluster of one, the node answers its own id, as sender and receiver both.
            assertEquals("alone/c/alone", alone.service().openQueue(new ClientDataRequest("c"), "alone", ClientSession.class)
                    .transform(new ResponseAwaitingRetry<>(ClientSession.class)).get(10, TimeUnit.SECONDS).getClientId());
        }
    }

    /**
     * A handler with no retries of its own: every unexpected answer fails it.
     */
    static class Handler<S, Q extends Request> extends FutureRequest<S, Q> {
        @Override
        public void onNotResponsible() {
            // Fails at once instead of retrying, so NOT_RESPONSIBLE reaches the caller as an
            // exception.
            future.setException(new UnexpectedResponseException("NOT_RESPONSIBLE"));
        }

        @Override
        public void onRetryTick() {
            // A retry tick counts as a failure; nodeNotConnectedRetriesLater overrides this to
            // complete the future instead.
            future.setException(new UnexpectedResponseException("retry tick"));
        }

        @Override
        public void onRetry() {
            // A timeout fails the future instead of sending the request again.
            future.setException(new UnexpectedResponseException("timeout"));
        }
    }
}
