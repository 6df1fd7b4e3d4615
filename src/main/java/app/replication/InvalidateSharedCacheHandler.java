/*
 * Handles a request to drop one client's cached shared-subscription data. After null checks it
 * passes the client id and the request's subscription keys to ClientService, then acknowledges.
 * All of this runs synchronously on the calling thread, so the acknowledgement goes out only after
 * the invalidation call has returned.
 */
package app.replication;

import annotation.NotNull;
import app.request.RequestReceiver;
import store.ClientService;
import response.ResponseListener;
import response.ResponseStatus;
import session.InvalidateSharedSubscriptionCacheRequest;

import com.google.inject.Inject;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.google.common.base.Preconditions.checkNotNull;

@LazySingleton
public class InvalidateSharedCacheHandler implements RequestReceiver<InvalidateSharedSubscriptionCacheRequest> {

    private static final Logger log = LoggerFactory.getLogger(InvalidateSharedCacheHandler.class);

    private final @NotNull ClientService cache;

    @Inject
    InvalidateSharedCacheHandler(final @NotNull ClientService cache) {
        this.cache = cache;
    }

    @Override
    public void receive(final @NotNull InvalidateSharedSubscriptionCacheRequest request,
                       final @NotNull ResponseListener response,
                       final @NotNull String senderId) {

        // Everything runs inside the try, null checks included. Any exception therefore becomes a
        // logged FAILED reply, and acknowledge is never reached after a failure.
        try {
            checkNotNull(request, "Request must not be null");
            checkNotNull(response, "Response must not be null");
            checkNotNull(senderId, "Sender must not be null");

            log.trace("Received {} for client {}", request.getName(), request.getClientId());

            // The request's client id and its subscription keys go to the store unchanged; nothing
            // is filtered or checked for ownership here.
            cache.invalidateSharedSubscriptionCache(request.getClientId(), request.getSubscriptionKeys());

            response.acknowledge();
        } catch (Exception exception) {
            log.error("Exception in InvalidateSharedSubscriptionCacheRequest handling", exception);

            response.respond(ResponseStatus.FAILED);
        }
    }
}
