/*
 * Carries on a node sync once the joining node's cluster context arrives as a future's result. The
 * context must be non-null and pass the version check; its version is then stored for the node,
 * and node information about it is broadcast to all nodes. When that broadcast succeeds, a
 * NodeNotJoinedFilter over this callback's nodeId decides the outcome: the node joiner takes over
 * the listener, or NOT_RESPONSIBLE is sent. Each failure along the way answers FAILED, so every
 * path either responds here or passes the listener to the joiner.
 */
package R;

import annotation.NotNull;

import builder.ResponseBuilder;

import app.cluster.transport.ClusterCommunicationService;

import nodeinfo.NodeInformationRequest;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.extension.sdk.api.annotations.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import persistence.retained.ClientHandle;
import persistence.retained.ClusterService;
import persistence.NodeJoiner;
import persistence.ResponsibilityChecker;

import response.ResponseListener;
import response.ResponseStatus;

import version.VersionChecker;

public class ClusterSyncCallback implements FutureCallback {

    /**
     * Kept package-visible because NodeNotJoinedFilter reads it through its parent reference to
     * look up this node's state.
     */
    final String nodeId;
    final ClientHandle nodeState;
    final ResponseListener response;
    private final ClusterService versionCompatibility;
    private final ClusterCommunicationService requestExecutor;
    final NodeJoiner nodeJoiner;
    private final VersionChecker versionChecker;
    final ResponsibilityChecker responsibilityChecker;
    /**
     * Executor handed to the node information broadcast; the inner callback below runs on a direct
     * executor service instead.
     */
    private final ListeningExecutorService executor;

    final static Logger logger = LoggerFactory.getLogger(ClusterSyncCallback.class);

    public ClusterSyncCallback(final String nodeId,
                               final ClientHandle initialNodeState,
                               final ResponseListener response,
                               final ClusterService versionCompatibility,
                               final ClusterCommunicationService requestExecutor,
                               final NodeJoiner nodeJoiner,
                               final VersionChecker versionChecker,
                               final ResponsibilityChecker responsibilityChecker,
                               final ListeningExecutorService executor) {
        this.nodeId = nodeId;
        this.nodeState = initialNodeState;
        this.response = response;
        this.versionCompatibility = versionCompatibility;
        this.requestExecutor = requestExecutor;
        this.nodeJoiner = nodeJoiner;
        this.versionChecker = versionChecker;
        this.responsibilityChecker = responsibilityChecker;
        this.executor = executor;
    }

    /**
     * Called after a successful cluster context response from the joining node.
     *
     * @param responseData data of the cluster context response, may be null.
     */
    public void onClusterContext(final @Nullable ImmutableMap<String, String> responseData) {

        // The given data needs to be a valid cluster context
        if (responseData == null) {
            // A null context ends here and answers FAILED on the listener.
            response.respond(ResponseStatus.FAILED);
            return;
        }

        //  Check if the two nodes are compatible
        if (!versionChecker.isCompatible(responseData)) {
            // An incompatible context answers FAILED with the extra arguments null and 2, and
            // returns before any version is stored or any request is sent.
            response.respond(ResponseStatus.FAILED, null, 2);
            return;
        }

        //  Fetch the 'HiveMQ Version' parameter from the cluster context and store it for the node
        final String otherNodeVersion = responseData.get(VersionChecker.VERSION);
        // The version is stored before the broadcast, so it stays recorded even if the node
        // information request later fails.
        versionCompatibility.storeVersion(nodeId, otherNodeVersion);

        //  Request the node information
        final ListenableFuture<Void> nodeInformationRequest = requestNodeInformation(nodeId, otherNodeVersion);

        // The inner callback is registered with a direct executor service, so it runs on whichever
        // thread completes the node information future.
        Futures.addCallback(nodeInformationRequest, new FutureCallback<Void>() {

            @Override
            public void onSuccess(final @Nullable Void result) {

                // Join only if the node is still unknown or not joined
                if (responsibilityChecker.check(nodeId, nodeState, new NodeNotJoinedFilter(ClusterSyncCallback.this))) {

                    nodeJoiner.join(nodeId, nodeState, response);

                } else {

                    response.respond(ResponseStatus.NOT_RESPONSIBLE);
                }
            }

            @Override
            public void onFailure(final Throwable t) {
                logger.warn("Node information request failed.", t);
                response.respond(ResponseStatus.FAILED);
            }

        }, MoreExecutors.newDirectExecutorService());
    }

    @Override
    public void onFailure(final Throwable t) {
        logger.warn("Cluster context request failed.", t);
        response.respond(ResponseStatus.FAILED);
    }

    @VisibleForTesting
    @NotNull
    private ListenableFuture<Void> requestNodeInformation(final @NotNull String nodeId, final @NotNull String oldVersion) {
        // Broadcasts one NodeInformationRequest carrying the other node's version and id to all
        // nodes. Replies are built with ResponseBuilder, and the work runs on the injected
        // executor. The returned future drives the success and failure branches above.
        return requestExecutor.sendToAllWithCallback(new NodeInformationRequest(oldVersion, nodeId),
                Void.class,
                ResponseBuilder::new,
                true,
                null,
                executor);
    }

    @Override
    public void onSuccess(final @Nullable Object result) {
        // The outer future's result is cast to the context map; a null result reaches the FAILED
        // branch at the start of onClusterContext.
        onClusterContext((ImmutableMap<String, String>) result);
    }

}
