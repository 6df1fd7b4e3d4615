/*
 * Applies a write that the owning node replicated to this one: buildResponse hands the compound
 * key, the payload and the owner's timestamp to the store's replicated call, and answers with an
 * already completed void future. It mirrors AttributeReplicateDeleteHandler, which makes the same
 * call with a null value in place of the payload.
 */
package attribute;

import annotation.NotNull2;
import app.request.VoidRequestHandler;
import clientdata.ClientDataStore;
import cluster.ClusterConfig;
import com.google.common.util.concurrent.Futures;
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
 * On a replica of a client id: keeps the attribute that the owner wrote, unless it holds a newer value.
 */
@Singleton
public class AttributeReplicateStoreHandler extends VoidRequestHandler<AttributeReplicateStoreRequest> {

    private static final Logger log = LoggerFactory.getLogger(AttributeReplicateStoreHandler.class);

    private final ClientDataStore store;

    @Inject
    public AttributeReplicateStoreHandler(final ClientDataStore store, final @ClusterConfigQualifier ClusterConfig primaryConfig,
            final @SecondaryQueue ClusterConfig secondaryConfig, final ClusterConfiguration config,
            final ConfigLoader configLoader) {
        super(primaryConfig, secondaryConfig, config, configLoader.getConfig().getReplicaCount(), log);
        this.store = store;
    }

    @Override
    public @NotNull2 ListenableFuture<Void> buildResponse(@NotNull2 final AttributeReplicateStoreRequest request,
                                                          @NotNull2 final String senderId) {
        // The timestamp comes from the request rather than a local clock, so each replica is given
        // the same one for this write.
        store.replicated(request.getCompoundKey(), request.getPayload(), request.getTimestamp());
        // The response completes as soon as replicated returns; its result, if any, is not checked
        // here.
        return Futures.immediateFuture(null);
    }
}
