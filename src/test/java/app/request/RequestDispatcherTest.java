/*
 * Checks the path from RequestDispatcher to a request's receiver and back to the caller's future.
 * A Guice injector binds one test handler for EchoRequest. send pushes a request through the
 * dispatcher with a listener that completes a settable future. The tests cover a normal answer, an
 * unbound request class, a failed answer and the ownership check. The last test builds the handler
 * by hand on a cluster view where the key's owner is another node.
 */
package app.request;

import app.core.CoreModule;
import cluster.ClusterConfig;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Guice;
import com.google.inject.Injector;
import config.ClusterConfiguration;
import config.ConfigLoader;
import core.RequestReceiverModule;
import exception.UnexpectedResponseException;
import exceptions.RequestFailedException;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;
import request.KeyedRequest;
import request.Request;
import response.FutureResponseListener;

import javax.inject.Inject;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A request reaches the receiver registered for its class, which answers by ownership of the key.
 */
class RequestDispatcherTest {

    /**
     * Keyed by the given string, so the handler's ownership check uses that key.
     */
    static class EchoRequest implements KeyedRequest {
        final String key;

        EchoRequest(final String key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getName() {
            return "EchoRequest";
        }
    }

    /**
     * No receiver is bound for this class, so the dispatcher has nowhere to send it.
     */
    static class UnknownRequest implements Request {
        @Override
        public String getName() {
            return "UnknownRequest";
        }
    }

    /**
     * Answers the key in upper case; "fail" fails the answer.
     */
    static class EchoHandler extends RequestHandler<EchoRequest, String> {
        /**
         * The cluster view is passed twice, and the replica count comes from the loaded config.
         */
        @Inject
        EchoHandler(final ClusterConfig clusterConfig, final ClusterConfiguration clusterConfiguration, final ConfigLoader configLoader) {
            super(clusterConfig, clusterConfig, clusterConfiguration, configLoader.getConfig().getReplicaCount(),
                    LoggerFactory.getLogger(EchoHandler.class));
        }

        @Override
        public ListenableFuture<String> buildResponse(final EchoRequest request, final String senderId) {
            // Answering "fail" with a failed future exercises the dispatcher's failure path.
            if (request.getKey().equals("fail")) {
                return Futures.immediateFailedFuture(new IllegalStateException("failed"));
            }
            return Futures.immediateFuture(request.getKey().toUpperCase());
        }

        @Override
        protected Class<String> getResponseType() {
            return String.class;
        }
    }

    /**
     * The multibinding maps EchoRequest to EchoHandler; this is the only receiver the dispatcher
     * knows in these tests.
     */
    private final Injector injector = Guice.createInjector(new CoreModule(), new RequestReceiverModule() {
        @Override
        protected void configure() {
            receivers().addBinding(EchoRequest.class).to(EchoHandler.class);
        }
    });

    /**
     * The listener completes the future with the answer or with the failure the dispatcher
     * reports. The sender id names another node, as a request from a peer would.
     */
    private <S> ListenableFuture<S> send(final Request request) {
        final SettableFuture<S> answer = SettableFuture.create();
        injector.getInstance(RequestDispatcher.class).process(request, new FutureResponseListener<>(answer, request), "other-node");
        return answer;
    }

    @Test
    void dispatchesToTheRegisteredReceiverWhichAnswersOk() throws Exception {
        assertEquals("KEY", this.<String>send(new EchoRequest("key")).get(5, TimeUnit.SECONDS));
    }

    /**
     * With no receiver bound, the caller sees RequestFailedException as the cause.
     */
    @Test
    void unknownRequestClassIsAnsweredFailed() {
        final ExecutionException e = assertThrows(ExecutionException.class, () -> send(new UnknownRequest()).get(5, TimeUnit.SECONDS));
        assertInstanceOf(RequestFailedException.class, e.getCause());
    }

    /**
     * A failed answer from the handler also reaches the caller as RequestFailedException.
     */
    @Test
    void failedResponseIsAnsweredFailed() {
        final ExecutionException e = assertThrows(ExecutionException.class, () -> send(new EchoRequest("fail")).get(5, TimeUnit.SECONDS));
        assertInstanceOf(RequestFailedException.class, e.getCause());
    }

    @Test
    void nodeThatNeitherOwnsNorReplicatesTheKeyIsNotResponsible() throws Exception {
        // The view's owner is "owner" for every key. Its replicas are this node only for
        // "replicated" and "replica" for any other key.
        final ClusterConfiguration self = injector.getInstance(ClusterConfiguration.class);
        final ClusterConfig ownedElsewhere = new ClusterConfig(self) {
            @Override
            public String getOwner(final String key) {
                return "owner";
            }

            @Override
            public Set<String> getReplicas(final String key, final int count) {
                return key.equals("replicated") ? Set.of(self.getNodeId()) : Set.of("replica");
            }
        };
        // Called on the handler directly, bypassing the dispatcher, so only its ownership rule is
        // tested.
        final EchoHandler handler = new EchoHandler(ownedElsewhere, self, injector.getInstance(ConfigLoader.class));

        final SettableFuture<String> notOwned = SettableFuture.create();
        handler.receive(new EchoRequest("key"), new FutureResponseListener<>(notOwned, new EchoRequest("key")), "other-node");
        final ExecutionException e = assertThrows(ExecutionException.class, () -> notOwned.get(5, TimeUnit.SECONDS));
        // For "key" this node neither owns nor replicates the key, so the answer is
        // NOT_RESPONSIBLE. The listener turns that into UnexpectedResponseException with this
        // message.
        assertEquals("Response was 'NOT_RESPONSIBLE'.", e.getCause().getMessage());
        assertInstanceOf(UnexpectedResponseException.class, e.getCause());

        final SettableFuture<String> replica = SettableFuture.create();
        handler.receive(new EchoRequest("replicated"), new FutureResponseListener<>(replica, new EchoRequest("replicated")), "other-node");
        // As a replica of "replicated" this node answers, and the handler upper-cases the key.
        assertEquals("REPLICATED", replica.get(5, TimeUnit.SECONDS));
    }
}
