/*
 * Applies a batch of client-session subscription replications sent by another node. Each entry
 * starts an asynchronous replicateAddSubscriptions call on ClientService. The returned futures are
 * gathered, combined with FutureUtils.allOf and handed to the inherited sendResponseOnExecutor,
 * together with the callback executor. The handler does not wait on them itself, so receive can
 * return before the replications finish.
 */
package app.replication;

import annotation.NotNull;
import qualifiers.CallbackQualifier;
import app.futures.FutureUtils;
import app.request.RequestReceiver;
import app.request.ResponseSender;
import store.ClientService;
import response.ResponseListener;
import session.ClientSessionSubscriptionReplicateAllRequest;
import session.ClientSessionSubscriptionReplicationRequest;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

@LazySingleton
public class ReplicateAllHandler extends ResponseSender implements RequestReceiver<ClientSessionSubscriptionReplicateAllRequest> {

    private final Logger log = LoggerFactory.getLogger(ReplicateAllHandler.class);

    private final ClientService subscriptionStore;
    /**
     * Bound by CallbackQualifier; it is only passed on to sendResponseOnExecutor and is never used
     * directly in this class.
     */
    private final ListeningExecutorService executor;

    @Inject
    ReplicateAllHandler(final ClientService subscriptionStore,
                        @CallbackQualifier final ListeningExecutorService executor) {
        this.subscriptionStore = subscriptionStore;
        this.executor = executor;
    }

    @Override
    public void receive(final @NotNull ClientSessionSubscriptionReplicateAllRequest request,
                       final @NotNull ResponseListener response,
                       final @NotNull String senderId) {

        // These checks are outside any try. A null argument therefore throws NullPointerException
        // out of receive instead of becoming a reply.
        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(senderId, "Sender must not be null");

        log.trace("Received client session subscription REPLICATE ALL request.");

        final ImmutableList.Builder<ListenableFuture<Void>> list = ImmutableList.builder();

        // Each replication's client id, topics, vector clock and timestamp are passed through
        // unchanged, and every call is started in this loop before the combined future is built.
        // An exception thrown synchronously by one call leaves receive with the earlier calls
        // already started and no reply sent here.
        for (final ClientSessionSubscriptionReplicationRequest replication : request.getReplications()) {
            list.add(subscriptionStore.replicateAddSubscriptions(
                    replication.getClientId(), replication.getTopics(), replication.getVectorClock(),
                    replication.getTimestamp()));
        }

        // The combined future is answered under the request's name on the callback executor, not
        // on the thread that completes the last replication.
        sendResponseOnExecutor(FutureUtils.allOf(list.build()), response, request.getName(), executor);
    }
}
