/*
 * Base for keyed requests that carry no response value. A key is accepted through
 * checkReplicaOwnership, which refuses the current ownership owner. receive validates, logs and
 * checks responsibility. It then registers the subclass's Void future, on the executor if one is
 * set. Because the future completes with null, a success is always sent as an acknowledge.
 * handleAsync builds the future directly, without the check.
 */
package app.request;

import annotation.NotNull2;
import cluster.ClusterConfig;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.extension.sdk.api.annotations.Nullable;
import config.ClusterConfiguration;
import request.KeyedRequest;
import request.Request;
import org.slf4j.Logger;
import response.ResponseListener;
import response.ResponseStatus;

import java.util.concurrent.Executor;

/**
 * Handles requests without a response value for keys replicated by this node.
 * Responses are sent on the given executor if one is set.
 */
public abstract class VoidRequestHandler<E extends KeyedRequest> extends ResponsibleRequestHandler implements RequestReceiver<E>, AsyncRequestReceiver {

    private final Logger logger4;
    /**
     * May be null. When it is null, the callback is registered through sendResponse rather than on
     * an executor.
     */
    private final Executor executor;

    protected VoidRequestHandler(final @NotNull2 ClusterConfig ownership, final @NotNull2 ClusterConfig replication,
                                 final @NotNull2 ClusterConfiguration localIdentity, final int replicaCount,
                                 final @NotNull2 Logger logger) {
        // Delegates with a null executor.
        this(ownership, replication, localIdentity, replicaCount, logger, null);
    }

    protected VoidRequestHandler(final @NotNull2 ClusterConfig ownership, final @NotNull2 ClusterConfig replication,
                                 final @NotNull2 ClusterConfiguration localIdentity, final int replicaCount,
                                 final @NotNull2 Logger logger, final @Nullable Executor executor) {
        super(ownership, replication, localIdentity, replicaCount);
        this.logger4 = logger;
        this.executor = executor;
    }

    public void receive(final @NotNull2 E request, @NotNull2 ResponseListener responseListener,
                        @NotNull2 String senderId) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(responseListener, "Response must not be null");
        Preconditions.checkNotNull(senderId, "Sender must not be null");
        logReceipt(request, senderId);
        // Void.class is passed directly, so a refusal is always the status-only NOT_RESPONSIBLE
        // reply.
        if (checkReplicaOwnership(request.getKey(), responseListener, Void.class)) {
            try {
                if (executor == null) {
                    sendResponse(buildResponse(request, senderId), responseListener, request.getName());
                } else {
                    sendResponseOnExecutor(buildResponse(request, senderId), responseListener, request.getName(), executor);
                }
            } catch (final Exception e) {
                logger4.error("Exception while preparing response for key " + request.getKey() +
                        " in " + request.getName(), e);
                responseListener.respond(ResponseStatus.FAILED);
            }
        }
    }

    protected void logReceipt(final @NotNull2 E request, final @NotNull2 String senderId) {
        logger4.trace("Received {} request from {} for key {}.", request.getName(), senderId, request.getKey());
    }

    public abstract @NotNull2
    ListenableFuture<Void> buildResponse(@NotNull2 E request, @NotNull2 String senderId);

    @Override
    public @NotNull2 ListenableFuture handleAsync(final @NotNull2 Request request, final @NotNull2 String senderId) {
        // The cast is unchecked, and there is no responsibility check or logging. A wrong request
        // type fails with a ClassCastException.
        return buildResponse((E) request, senderId);
    }
}
