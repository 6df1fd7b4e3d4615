package app.publish;

import app.request.RequestDispatcher;
import app.request.RequestProcessor;
import cluster.publish.BatchPublishHandler;
import cluster.publish.ClusterPublishHandler;
import core.RequestReceiverModule;

/**
 * The publish path between nodes: the receivers of a message that another node forwards, and the
 * processor that runs the entries of a batch on this node.
 */
public class PublishModule extends RequestReceiverModule {

    @Override
    protected void configure() {
        bind(RequestProcessor.class).to(RequestDispatcher.class);
        receivers().addBinding(ClusterPublishRequest.class).to(ClusterPublishHandler.class);
        receivers().addBinding(BatchedPublishRequest.class).to(BatchPublishHandler.class);
    }
}
