/*
 * Handles a request to write one client attribute: buildResponse passes the compound key and value
 * to the store and returns the store's future unchanged, so the response completes, or fails,
 * together with that write. The base class gets both cluster configs, the node configuration and
 * the replica count from the loaded configuration.
 */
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
 * On the owner of a client id: writes one attribute of the client and answers once the replicas have it.
 */
@Singleton
public class AttributeStoreHandler extends ExecutorRequestHandler<AttributeStoreRequest, Void> {

    private static final Logger log = LoggerFactory.getLogger(AttributeStoreHandler.class);

    private final ClientDataStore store;

    @Inject
    public AttributeStoreHandler(final ClientDataStore store, final @ClusterConfigQualifier ClusterConfig primaryConfig,
            final @SecondaryQueue ClusterConfig secondaryConfig, final ClusterConfiguration config,
            final ConfigLoader configLoader) {
        super(primaryConfig, secondaryConfig, config, configLoader.getConfig().getReplicaCount(), log);
        this.store = store;
    }

    @Override
    public @NotNull2 ListenableFuture<Void> buildResponse(@NotNull2 final AttributeStoreRequest request,
                                                          @NotNull2 final String senderId) {
        // No check is made on the value here; whatever the request carries goes to the store as it
        // is.
        return store.store(request.getCompoundKey(), request.getValue());
    }

    @Override
    protected @NotNull2 Class<Void> getResponseType() {
        // Void because the answer carries no data, only the completion of the write's future.
        return Void.class;
    }
}
