package attribute;

import annotation.NotNull2;
import app.request.ExecutorRequestHandler;
import clientdata.ClientDataStore;
import cluster.ClusterConfig;
import com.google.common.util.concurrent.ListenableFuture;
import config.ClusterConfiguration;
import config.ConfigLoader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import qualifier.ClusterConfigQualifier;
import qualifier.SecondaryQueue;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * On the owner of a client id: writes one attribute of the client unless a newer value is held,
 * sending it to the replicas if the request asks; answers whether it was written.
 */
@Singleton
public class AttributeStoreIfNewerHandler extends ExecutorRequestHandler<AttributeStoreIfNewerRequest, Boolean> {

    private static final Logger log = LoggerFactory.getLogger(AttributeStoreIfNewerHandler.class);

    private final ClientDataStore store;

    @Inject
    public AttributeStoreIfNewerHandler(final ClientDataStore store, final @ClusterConfigQualifier ClusterConfig primaryConfig,
            final @SecondaryQueue ClusterConfig secondaryConfig, final ClusterConfiguration config,
            final ConfigLoader configLoader) {
        super(primaryConfig, secondaryConfig, config, configLoader.getConfig().getReplicaCount(), log);
        this.store = store;
    }

    @Override
    public @NotNull2 ListenableFuture<Boolean> buildResponse(@NotNull2 final AttributeStoreIfNewerRequest request,
                                                             @NotNull2 final String senderId) {
        return store.storeIfNewer(request.getCompoundKey(), request.getValue(), request.getTimestamp(), request.isReplicate());
    }

    @Override
    protected @NotNull2 Class<Boolean> getResponseType() {
        return Boolean.class;
    }
}
