/*
 * Base for keyed request handlers that accept a key when this node is its ownership owner or one
 * of its ownership replicas. receive validates, logs and checks with checkLocalOwnership. It then
 * registers the subclass's response future with sendResponse, and it never uses an executor.
 * handleAsync bypasses logging and the responsibility check.
 */
package app.request;

import annotation.NotNull2;
import cluster.ClusterConfig;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import config.ClusterConfiguration;
import request.KeyedRequest;
import request.Request;
import org.slf4j.Logger;
import response.ResponseListener;
import response.ResponseStatus;

/**
 * Handles requests for keys owned or replicated by this node, without an executor.
 */
public abstract class RequestHandler<E extends KeyedRequest, T> extends ResponsibleRequestHandler implements RequestReceiver<E>, AsyncRequestReceiver {

    private final Logger logger3;

    protected RequestHandler(final ClusterConfig ownership, final ClusterConfig replication,
                             final ClusterConfiguration localIdentity, final int replicaCount,
                             final Logger logger) {
        super(ownership, replication, localIdentity, replicaCount);
        this.logger3 = logger;
    }

    public void receive(final @NotNull2 E request, @NotNull2 ResponseListener responseListener,
                        @NotNull2 String senderId) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(responseListener, "Response must not be null");
        Preconditions.checkNotNull(senderId, "Sender must not be null");
        logReceipt(request, senderId);
        // When this is false, checkLocalOwnership has already sent NOT_RESPONSIBLE, in the form
        // that getResponseType selects.
        if (checkLocalOwnership(request.getKey(), responseListener, getResponseType())) {
            try {
                sendResponse(buildResponse(request, senderId), responseListener, request.getName());
            } catch (final Exception e) {
                logger3.error("Exception while preparing response for key " + request.getKey() +
                    " in " + request.getName(), e);
                responseListener.respond(ResponseStatus.FAILED);
            }
        }
    }

    protected void logReceipt(final @NotNull2 E request, final @NotNull2 String senderId) {
        logger3.trace("Received {} request from {} for key {}.", request.getName(), senderId, request.getKey());
    }

    public abstract @NotNull2 ListenableFuture<T> buildResponse(@NotNull2 E request, @NotNull2 String senderId);

    protected abstract Class<T> getResponseType();

    @Override
    public ListenableFuture handleAsync(final @NotNull2 Request request, final @NotNull2 String senderId) {
        // The cast is unchecked. A mismatched request type fails with a ClassCastException and
        // gets no response.
        return buildResponse((E) request, senderId);
    }
}
