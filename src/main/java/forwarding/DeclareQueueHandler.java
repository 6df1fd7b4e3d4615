/*
 * Serves a remove request by passing its queue id and packet id to the client subscription reader
 * and returning the reader's future as the reply. The declared response type is Void. Keyed and
 * plain requests are cast and sent down the same method, so they behave identically.
 */
package forwarding;

import app.request.ExecutorRequestHandler;
import app.request2.QueueRemoveRequest;
import annotation.NotNull;
import cluster.ClusterConfig;
import config.ClusterConfiguration;
import config.ConfigLoader;
import qualifier.ClusterConfigQualifier;
import qualifier.SecondaryQueue;
import queue.ClientSubscriptionReader;
import request.KeyedRequest;
import request.Request;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeclareQueueHandler extends ExecutorRequestHandler {

    @NotNull
    private static final Logger log = LoggerFactory.getLogger(DeclareQueueHandler.class);
    @NotNull
    private final ClientSubscriptionReader delegate;

    @Inject
    protected DeclareQueueHandler(@ClusterConfigQualifier @NotNull ClusterConfig clusterConfig,
                                  @SecondaryQueue @NotNull ClusterConfig secondaryQueueConfig,
                                  @NotNull ClusterConfiguration clusterConfiguration,
                                  @NotNull ConfigLoader configLoader,
                                  @NotNull ClientSubscriptionReader delegate) {
        // The replica count is read from the loaded config when the handler is built. The direct
        // executor runs callbacks on the thread that completes the future.
        super(clusterConfig, secondaryQueueConfig, clusterConfiguration, configLoader.getConfig().getReplicaCount(), log, MoreExecutors.directExecutor());
        this.delegate = delegate;
    }

    @NotNull
    public ListenableFuture<Void> declareQueue(@NotNull QueueRemoveRequest request, @NotNull String version) {
        // The reader's future is returned as is, so its failure becomes the reply's failure.
        return delegate.remove(request.getQueueId(), request.getPacketId());
    }

    @Override
    @NotNull
    protected Class<Void> getResponseType() {
        // Matches the Void future that declareQueue returns.
        return Void.class;
    }

    @Override
    @NotNull
    public ListenableFuture buildResponse(@NotNull KeyedRequest keyedRequest, @NotNull String version) {
        // A request of any other type throws ClassCastException before the reader is called.
        return declareQueue((QueueRemoveRequest) keyedRequest, version);
    }

    @Override
    @NotNull
    public ListenableFuture handleAsync(@NotNull Request request, @NotNull String version) {
        // Same path as buildResponse, for requests that carry no key.
        return declareQueue((QueueRemoveRequest) request, version);
    }
}
