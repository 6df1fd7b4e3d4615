package app.service;

import app.brabevex.BrabeVexMetrics;
import app.brabevex.BrabeVexSeries;
import app.brabevex.BrabeVexSnapshot;
import app.brabevex.ClientBrabeVexMetrics;
import app.brabevex.GroupBrabeVexMetrics;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import config.ClusterConfiguration;

import javax.inject.Inject;
import java.util.Map;

/**
 * The drops this node counted; the drops of other nodes come with the requests between nodes.
 */
@LazySingleton
public class DroppedMessageServiceImpl implements DroppedMessageService {

    private final BrabeVexMetrics metrics;
    private final String nodeId;
    private volatile BrabeVexSnapshot snapshot = new BrabeVexSnapshot(ImmutableMap.of(), ImmutableMap.of());

    @Inject
    public DroppedMessageServiceImpl(final BrabeVexMetrics metrics, final ClusterConfiguration clusterConfiguration) {
        this.metrics = metrics;
        this.nodeId = clusterConfiguration.getNodeId();
    }

    @Override
    public ImmutableMap<String, BrabeVexSeries> getDroppedMessages() {
        return ImmutableMap.of(nodeId, metrics.getTimeSeries());
    }

    @Override
    public ListenableFuture<Void> loadDroppedMessages() {
        snapshot = new BrabeVexSnapshot(metrics.getClientMetrics(), metrics.getGroupMetrics());
        return Futures.immediateVoidFuture();
    }

    @Override
    public Map<String, ClientBrabeVexMetrics> getClientDroppedMessages() {
        return snapshot.getClientMetrics();
    }

    @Override
    public Map<String, GroupBrabeVexMetrics> getSharedGroupDroppedMessages() {
        return snapshot.getGroupMetrics();
    }

    @Override
    public ListenableFuture<Void> clearDroppedMessages() {
        metrics.clearClientMetrics();
        metrics.clearGroupMetrics();
        return loadDroppedMessages();
    }
}
