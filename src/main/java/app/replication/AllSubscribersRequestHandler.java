/*
 * Answers a cluster request for all subscriptions matching the request's filter. It starts an
 * asynchronous query on the subscriber store and wraps the store's result in a
 * SubscriptionsByIdHolder. The wrapped future is then sent back through the inherited
 * sendResponseOnExecutor under the request's name. Exceptions thrown while setting up the
 * transform or the send are logged and answer FAILED.
 */
package app.replication;

import annotation.NotNull;

import app.request.RequestReceiver;
import app.request.ResponseSender;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import store.ClientService;

import response.ResponseListener;
import response.ResponseStatus;

import session.AllSubscribersRequest;
import session.SubscriptionsByIdHolder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

@LazySingleton
public class AllSubscribersRequestHandler extends ResponseSender implements RequestReceiver<AllSubscribersRequest> {

    private static final Logger logger = LoggerFactory.getLogger(AllSubscribersRequestHandler.class);

    @NotNull
    private final ClientService subscriberStore;

    @Inject
    AllSubscribersRequestHandler(final @NotNull ClientService subscriberStore) {
        this.subscriberStore = subscriberStore;
    }


    @Override
    public void receive(final @NotNull AllSubscribersRequest request,
                              final @NotNull ResponseListener response,
                              final @NotNull String sender) {

        checkNotNull(request, "Request must not be null");
        checkNotNull(response, "Response must not be null");
        checkNotNull(sender, "Sender must not be null");

        logger.trace("Received all subscribers request from {}", sender);

        // The store query starts outside the try block, so an exception thrown by
        // findSubscriptions itself reaches the caller instead of answering FAILED.
        final var subscribersFuture = subscriberStore.findSubscriptions(request.getFilter());

        try {

            // The transform runs on the direct executor, that is, on the thread that completes the
            // store future. A null store result makes checkNotNull throw inside the transform,
            // which fails resultFuture rather than the surrounding try block.
            final ListenableFuture<SubscriptionsByIdHolder> resultFuture = Futures.transform(
                    subscribersFuture,
                    subscriptions -> {
                        checkNotNull(subscriptions, "result cannot be null");
                        return new SubscriptionsByIdHolder(subscriptions.getSubscriptions());
                    },
                    MoreExecutors.directExecutor());

            // The direct executor means the response is sent on the completing thread, with no
            // extra hand-off.
            sendResponseOnExecutor(resultFuture, response, request.getName(), MoreExecutors.directExecutor());

        } catch (Throwable t) {
            logger.error("Exceptions while handling all subscribers request.", t);
            response.respond(ResponseStatus.FAILED);
        }

    }

}
