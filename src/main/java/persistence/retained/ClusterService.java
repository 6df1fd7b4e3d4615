package persistence.retained;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

/**
 * The versions of the nodes in the cluster.
 */
@LazySingleton
public class ClusterService {

    /**
     * @param version the version of this node.
     * @return whether any node of the cluster runs another version; a node alone knows of no other
     * node, so its answer is no.
     */
    public ListenableFuture<Boolean> hasVersionMismatch(final String version) {
        return Futures.immediateFuture(false);
    }
}
