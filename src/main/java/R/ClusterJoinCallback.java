/*
 * Decides whether a remote node may join, once a future delivers a list of yes/no votes. Any false
 * vote answers DENIED on the listener, and so does a node whose current state fails the
 * responsibility check. A failed future answers FAILED. Only when no vote is false and the check
 * passes does it mark the node as joining in the cluster config, notify the joiner and hand the
 * listener to the joiner. On that path the joiner, not this class, sends the reply.
 */
package R;

import com.google.common.util.concurrent.FutureCallback;

import cluster.ClusterConfig;

import persistence.retained.ClientHandle;
import persistence.retained.Condition;
import persistence.NodeJoiner;
import persistence.ResponsibilityChecker;

import response.ResponseListener;
import response.ResponseStatus;

import java.util.List;

public class ClusterJoinCallback implements FutureCallback {

    private final ResponseListener responder;
    private final String nodeId;
    private final ClientHandle nodeState;
    private final ResponsibilityChecker joinChecker;
    private final NodeJoiner joinNotifier;
    private final ClusterConfig joinListener;

    public ClusterJoinCallback(final ResponseListener dataResponder,
                               final String nodeId,
                               final ClientHandle remoteNodeState,
                               final ResponsibilityChecker joinChecker,
                               final NodeJoiner joinNotifier,
                               final ClusterConfig joinListener) {

        this.responder = dataResponder;
        this.nodeId = nodeId;
        this.nodeState = remoteNodeState;
        this.joinChecker = joinChecker;
        this.joinNotifier = joinNotifier;
        this.joinListener = joinListener;
    }

    /**
     * An empty vote list contains no false, so it goes straight to the state check. That check
     * joins three noneOf conditions, for JOINING, SHUTTING_DOWN and MERGING, with and. For
     * example, votes [true, true] for a node in MERGING state still answer DENIED.
     */
    public void onJoinResponses(final List<Boolean> allOk) {
        // if only allowed, then this node is told to join
        if (allOk.contains(false)) {
            // if not allowed, reply with DENIED
            responder.respond(ResponseStatus.DENIED);
        } else if (joinChecker.check(nodeId, nodeState,
                Condition.noneOf(ClientHandle.JOINING).and(Condition.noneOf(ClientHandle.SHUTTING_DOWN)).and(Condition.noneOf(ClientHandle.MERGING)))) {
            // The cluster config hears of the join before the joiner is notified and asked to
            // join. The listener goes to join, and this method responds on the other branches
            // only.
            joinListener.nodeJoining(nodeId);
            joinNotifier.notifyJoin(nodeId);
            joinNotifier.join(nodeId, nodeState, responder);
        } else {
            responder.respond(ResponseStatus.DENIED);
        }
    }

    @Override
    public void onFailure(final Throwable ex) {
        responder.respond(ResponseStatus.FAILED);
    }

    @Override
    public void onSuccess(final Object result) {
        // The future's result is cast to a list of Boolean votes without any check of its type.
        onJoinResponses((List<Boolean>)result);
    }

}
