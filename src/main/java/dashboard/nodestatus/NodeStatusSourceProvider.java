package dashboard.nodestatus;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import javax.inject.Inject;

/**
 * Gives the dashboard the status source of this node.
 */
@LazySingleton
public class NodeStatusSourceProvider {

    private final NodeStatusSource source;

    @Inject
    public NodeStatusSourceProvider(final NodeStatusSource source) {
        this.source = source;
    }

    public NodeStatusSource getSource() {
        return source;
    }
}
