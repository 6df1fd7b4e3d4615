/*
 * Base for keyed request handlers that only the current ownership owner may serve, since replicas
 * are refused by checkOwnership. receive validates its arguments, logs the request and checks
 * ownership. It then asks the subclass for a response future and hands it to ResponseSender, which
 * runs the callback on the configured executor if there is one. handleAsync builds the response
 * directly, with no logging or ownership check.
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
 * Handles requests for keys owned by this node.
 * Responses are sent on the given executor if one is set.
 */
public abstract class ExecutorRequestHandler<RQ extends KeyedRequest, RS> extends ResponsibleRequestHandler implements RequestReceiver<RQ>, AsyncRequestReceiver {

    private final Logger logger2;
    /**
     * May be null. When it is null, response callbacks are registered through
     * FutureUtils.addCallback instead of on this executor.
     */
    private final Executor executor;

    protected ExecutorRequestHandler(final @NotNull2 ClusterConfig ownership, final @NotNull2 ClusterConfig replication,
                                     final @NotNull2 ClusterConfiguration localIdentity, final int replicaCount,
                                     final @NotNull2 Logger logger) {
        // Delegates with a null executor, so responses take the plain sendResponse path.
        this(ownership, replication, localIdentity, replicaCount, logger, null);
    }

    protected ExecutorRequestHandler(final @NotNull2 ClusterConfig ownership, final @NotNull2 ClusterConfig replication,
                                     final @NotNull2 ClusterConfiguration localIdentity, final int replicaCount,
                                     final @NotNull2 Logger logger, final @Nullable Executor executor) {
        super(ownership, replication, localIdentity, replicaCount);
        this.logger2 = logger;
        this.executor = executor;
    }

    public void receive(final @NotNull2 RQ request, @NotNull2 ResponseListener responseListener,
                        @NotNull2 String senderId) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(responseListener, "Response must not be null");
        Preconditions.checkNotNull(senderId, "Sender must not be null");
        logReceipt(request, senderId);
        // When this is false, checkOwnership has already answered NOT_RESPONSIBLE, so nothing more
        // is sent. getResponseType decides which form of that answer is used.
        if (checkOwnership(request.getKey(), responseListener, getResponseType())) {
            try {
                if (executor == null) {
                    sendResponse(buildResponse(request, senderId), responseListener, request.getName());
                } else {
                    sendResponseOnExecutor(buildResponse(request, senderId), responseListener, request.getName(), executor);
                }
            } catch (final Exception e) {
                logger2.error("Exception while preparing response for key " + request.getKey() +
                                " in " + request.getName(), e);
                responseListener.respond(ResponseStatus.FAILED);
            }
        }
    }

    protected void logReceipt(final @NotNull2 RQ request, final @NotNull2 String senderId) {
        logger2.trace("Received {} request from {} for key {}.", request.getName(), senderId, request.getKey());
    }

    public abstract @NotNull2 ListenableFuture<RS> buildResponse(@NotNull2 RQ request, @NotNull2 String senderId);

    protected abstract @NotNull2 Class<RS> getResponseType();

    @Override
    public @NotNull2 ListenableFuture handleAsync(final @NotNull2 Request request, final @NotNull2 String senderId) {
        // The cast is unchecked. A request of the wrong type surfaces as a ClassCastException
        // rather than a FAILED or NOT_RESPONSIBLE response.
        return buildResponse((RQ) request, senderId);
    }
}
