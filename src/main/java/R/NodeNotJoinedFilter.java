/*
 * A condition that holds when the parent callback's nodeId is missing from the state map or maps
 * to UNKNOWN or NOT_JOINED. ClusterSyncCallback uses it to decide whether a join may start.
 */
package R;

import persistence.retained.ClientHandle;
import persistence.retained.Condition;

import java.util.Map;

class NodeNotJoinedFilter extends Condition {

    final ClusterSyncCallback parent;

    NodeNotJoinedFilter(final ClusterSyncCallback parent) {
        this.parent = parent;
    }

    @Override
    public boolean matches(final Map<String, ClientHandle> nodeStatesMap) {
        final ClientHandle nodeStateResult = nodeStatesMap.get(parent.nodeId);

        return nodeStateResult == null || nodeStateResult == ClientHandle.UNKNOWN || nodeStateResult == ClientHandle.NOT_JOINED;
    }
}
