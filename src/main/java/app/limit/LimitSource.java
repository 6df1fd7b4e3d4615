/*
 * Collects licence information from the nodes of the cluster. getNodeGroups sends a licence
 * information request, with retries, to each node id the cluster configuration lists, then joins
 * the answers into a map by node id. The returned future completes once every request has settled,
 * and a failed request only leaves its node out.
 */
package app.limit;

import app.cluster.transport.ClusterCommunicationService;
import app.license.LicenseCheckInfo;
import app.license.LicenseInformationRequest;
import app.retry.ResponseAwaitingRetry;
import cluster.ClusterConfig;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import qualifier.ClusterConfigQualifier;

import javax.inject.Inject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The licence information that the nodes of the cluster report: each node that has joined is asked
 * for it.
 */
@LazySingleton
public class LimitSource {

    private final ClusterConfig clusterConfig;
    private final ClusterCommunicationService communicationService;

    @Inject
    public LimitSource(@ClusterConfigQualifier final ClusterConfig clusterConfig,
                       final ClusterCommunicationService communicationService) {
        this.clusterConfig = clusterConfig;
        this.communicationService = communicationService;
    }

    /**
     * @return the licence information of each node, by node id; a node that did not answer is
     * left out.
     */
    public ListenableFuture<Map<String, LicenseCheckInfo>> getNodeGroups() {
        // Copies the ids into a list so the loop and the later lookup by index share one order.
        // Answers are added in that order, so result i belongs to node i.
        final List<String> nodes = new ArrayList<>(clusterConfig.getNodeIds());
        final List<ListenableFuture<LicenseCheckInfo>> answers = new ArrayList<>();
        for (final String node : nodes) {
            answers.add(communicationService.openQueue(LicenseInformationRequest.INSTANCE, node, LicenseCheckInfo.class)
                    .transform(new ResponseAwaitingRetry<>(LicenseCheckInfo.class)));
        }
        // successfulAsList puts null where a request failed instead of failing the whole future,
        // which is why null answers are skipped below. For example, for nodes a, b and c where b
        // fails, the map holds only a and c.
        return Futures.transform(Futures.successfulAsList(answers), infos -> {
            final Map<String, LicenseCheckInfo> nodeGroups = new HashMap<>();
            for (int i = 0; i < nodes.size(); i++) {
                if (infos.get(i) != null) {
                    nodeGroups.put(nodes.get(i), infos.get(i));
                }
            }
            return nodeGroups;
        }, MoreExecutors.directExecutor());
    }
}
