package app.limit;

import app.license.LicenseCheckInfo;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.util.Map;

/**
 * The licence information that the nodes of the cluster reported in their licence checks.
 */
@LazySingleton
public class LimitSource {

    /**
     * @return the licence information of each node, by node id; empty while no node has reported
     * any, as for a node alone before the licence checks between nodes run.
     */
    public ListenableFuture<Map<String, LicenseCheckInfo>> getNodeGroups() {
        return Futures.immediateFuture(ImmutableMap.of());
    }
}
