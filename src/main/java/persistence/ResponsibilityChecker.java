package persistence;

import annotation.Nullable;
import app.cluster.transport.ClusterCommunicationService;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import config.ClusterConfiguration;
import persistence.retained.ClientHandle;
import persistence.retained.Condition;

import javax.inject.Inject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The states of the nodes of the cluster as this node knows them, and whether this node is the one
 * that joins nodes: the coordinator of the view (its oldest member), once it has joined itself.
 */
@LazySingleton
public class ResponsibilityChecker {

    private final String nodeId;
    private final ClusterCommunicationService communicationService;
    private final Map<String, ClientHandle> states = new ConcurrentHashMap<>();

    @Inject
    public ResponsibilityChecker(final ClusterConfiguration clusterConfiguration, final ClusterCommunicationService communicationService) {
        this.nodeId = clusterConfiguration.getNodeId();
        this.communicationService = communicationService;
    }

    /**
     * @param state the state of the node when its join began; it stands for the node while this
     *              node knows no state of it.
     * @return whether this node is responsible for the join of the node and the condition holds for
     * the states of the nodes.
     */
    public boolean check(final String nodeId, final ClientHandle state, final Condition condition) {
        final Map<String, ClientHandle> nodes = new HashMap<>(states);
        nodes.putIfAbsent(nodeId, state);
        final Iterator<String> members = communicationService.getMemberNames().iterator();
        return members.hasNext() && members.next().equals(this.nodeId)
                && (nodeId.equals(this.nodeId) || nodes.get(this.nodeId) == ClientHandle.JOINED)
                && condition.matches(nodes);
    }

    public ClientHandle getState(final String nodeId) {
        return states.getOrDefault(nodeId, ClientHandle.UNKNOWN);
    }

    /**
     * @param state null forgets the node.
     */
    public void setState(final String nodeId, @Nullable final ClientHandle state) {
        if (state == null) {
            states.remove(nodeId);
        } else {
            states.put(nodeId, state);
        }
    }
}
