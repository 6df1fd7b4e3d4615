/*
 * Answers another node's node information: the version in the request is stored under the node id
 * the request names, and the reply carries this node's cluster context from the version checker.
 */
package nodeinfo;

import annotation.NotNull;
import app.request.RequestReceiver;
import persistence.retained.ClusterService;
import response.ResponseListener;
import version.VersionChecker;

import javax.inject.Inject;

/**
 * Keeps the version of the node that the request names and answers with this node's cluster
 * context.
 */
public class NodeInformationHandler implements RequestReceiver<NodeInformationRequest> {

    private final ClusterService clusterService;
    private final VersionChecker versionChecker;

    @Inject
    public NodeInformationHandler(final ClusterService clusterService, final VersionChecker versionChecker) {
        this.clusterService = clusterService;
        this.versionChecker = versionChecker;
    }

    @Override
    public void receive(@NotNull final NodeInformationRequest request, @NotNull final ResponseListener responseListener,
                        @NotNull final String senderId) {
        // The node id comes from the request body, and senderId is not read; the version is stored
        // before the answer is sent.
        clusterService.storeVersion(request.getNodeId(), request.getVersion());
        responseListener.respondOk(versionChecker.getContext());
    }
}
