/*
 * Holds the ownership and replication cluster configurations, the local node identity and the
 * replica count. It offers three responsibility checks for a key. Each check returns true when
 * this node may serve the key. Otherwise it sends NOT_RESPONSIBLE on the listener and returns
 * false, so callers only need to stop. For every check, a Void.class response type gets the
 * status-only reply, and other types get the variant with a null payload.
 */
package app.request;

import cluster.ClusterConfig;
import config.ClusterConfiguration;
import response.ResponseListener;
import response.ResponseStatus;

import java.util.HashSet;
import java.util.Set;

public abstract class ResponsibleRequestHandler extends ResponseSender {

    protected final ClusterConfig ownership;
    protected final ClusterConfig replication;
    protected final ClusterConfiguration localIdentity;
    protected final int replicaCount;

    protected ResponsibleRequestHandler(final ClusterConfig ownership, final ClusterConfig replication,
                                        final ClusterConfiguration localIdentity, final int replicaCount) {
        this.ownership = ownership;
        this.replication = replication;
        this.localIdentity = localIdentity;
        this.replicaCount = replicaCount;
    }

    /**
     * Strictest check: only the ownership owner passes.
     */
    protected <T> boolean checkOwnership(final String key, final ResponseListener responseListener,
                                         final Class<T> responseType) {
        if (ownership.getOwner(key).equals(localIdentity.getNodeId())) {
            return true;
        } else {
            if (responseType.equals(Void.class)) {
                responseListener.respond(ResponseStatus.NOT_RESPONSIBLE);
            } else {
                responseListener.respond(ResponseStatus.NOT_RESPONSIBLE, null);
            }
            return false;
        }
    }

    /**
     * Passes at once if this node is an ownership replica but not the owner. Otherwise the
     * candidates are the ownership replicas, the replication replicas and the replication owner,
     * minus the ownership owner. Example: ownership owner A with replicas {B,C}, and replication
     * owner D with replicas {B,E}. Local B passes immediately, local D passes through candidates
     * {B,C,D,E}, and local A is refused.
     */
    protected <T> boolean checkReplicaOwnership(final String key, final ResponseListener responseListener,
                                                final Class<T> responseType) {
        final Set<String> owners = ownership.getReplicas(key, replicaCount);
        final String owner = ownership.getOwner(key);
        if (!owners.contains(localIdentity.getNodeId()) || localIdentity.getNodeId().equals(owner)) {
            final Set<String> candidates = new HashSet<>(owners);
            candidates.addAll(replication.getReplicas(key, replicaCount));
            candidates.add(replication.getOwner(key));
            candidates.remove(owner);
            if (candidates.contains(localIdentity.getNodeId())) {
                return true;
            } else {
                if (responseType.equals(Void.class)) {
                    responseListener.respond(ResponseStatus.NOT_RESPONSIBLE);
                } else {
                    responseListener.respond(ResponseStatus.NOT_RESPONSIBLE, null);
                }
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Passes for the ownership owner or any ownership replica. The replication configuration is
     * not consulted.
     */
    protected <T> boolean checkLocalOwnership(final String key, final ResponseListener responseListener,
                                              final Class<T> responseType) {
        if (ownership.getOwner(key).equals(localIdentity.getNodeId())) {
            return true;
        } else if (ownership.getReplicas(key, replicaCount).contains(localIdentity.getNodeId())) {
            return true;
        } else {
            if (responseType.equals(Void.class)) {
                responseListener.respond(ResponseStatus.NOT_RESPONSIBLE);
            } else {
                responseListener.respond(ResponseStatus.NOT_RESPONSIBLE, null);
            }
            return false;
        }
    }
}
