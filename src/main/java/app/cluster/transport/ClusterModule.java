package app.cluster.transport;

import app.core.KryoObjectCodec;
import app.recording.RecordRequestHandler;
import cluster.ClusterConfig;
import cluster.log.LogRequestHandler;
import com.google.inject.Provider;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.configuration.entity.cluster.ClusterEntity;
import core.RequestReceiverModule;
import counts.Count;
import message.LabeledText;
import nodeinfo.NodeInformationHandler;
import nodeinfo.NodeInformationRequest;
import persistence.JoinVoteHandler;
import persistence.JoinVoteRequest;
import persistence.NodeJoinedHandler;
import persistence.NodeJoinedRequest;
import qualifier.ClusterConfigQualifier;
import qualifier.SecondaryQueue;
import serialization.ObjectCodec;

/**
 * The cluster transport of a node: its {@code <cluster>} configuration, the codec, the
 * communication service, TLS and the receivers of the cluster layer's own requests. The ownership
 * and the replication ring are the one {@link ClusterConfig}, the ring of the nodes that have joined.
 */
public class ClusterModule extends RequestReceiverModule {

    private final ClusterEntity clusterEntity;

    public ClusterModule(final ClusterEntity clusterEntity) {
        this.clusterEntity = clusterEntity;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void configure() {
        bind(ClusterEntity.class).toInstance(clusterEntity);
        bind(ObjectCodec.class).to(KryoObjectCodec.class);
        bind(ClusterCommunicationService.class).to(ClusterCommunicationServiceImpl.class).in(LazySingleton.class);
        bind(ClusterConfig.class).annotatedWith(ClusterConfigQualifier.class).to(ClusterConfig.class);
        bind(ClusterConfig.class).annotatedWith(SecondaryQueue.class).to(ClusterConfig.class);
        bind(ClusterSslContext.class).toProvider((Class<? extends Provider<ClusterSslContext>>) (Class<?>) ClusterSslContextProvider.class)
                .in(LazySingleton.class);

        receivers().addBinding(LabeledText.class).to(LogRequestHandler.class);
        receivers().addBinding(Count.class).to(RecordRequestHandler.class);
        receivers().addBinding(NodeInformationRequest.class).to(NodeInformationHandler.class);
        receivers().addBinding(JoinVoteRequest.class).to(JoinVoteHandler.class);
        receivers().addBinding(NodeJoinedRequest.class).to(NodeJoinedHandler.class);
    }
}
