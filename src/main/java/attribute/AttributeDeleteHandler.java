/*
 * Handles a request to delete one client attribute by its compound key on the executor-backed
 * handler base. The constructor hands both cluster configs, the node configuration and the
 * configured replica count to the base class. buildResponse returns the store's own future
 * unchanged, so the answer completes, or fails, together with the store's delete, and
 * getResponseType tells the base to expect Void.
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
 * On the owner of a client id: deletes one attribute of the client and answers once the replicas have deleted it.
 */
@Singleton
public class AttributeDeleteHandler extends ExecutorRequestHandler<AttributeDeleteRequest, Void> {

    private static final Logger log = LoggerFactory.getLogger(AttributeDeleteHandler.class);

    private final ClientDataStore store;

    @Inject
    public AttributeDeleteHandler(final ClientDataStore store, final @ClusterConfigQualifier ClusterConfig primaryConfig,
            final @SecondaryQueue ClusterConfig secondaryConfig, final ClusterConfiguration config,
            final ConfigLoader configLoader) {
        // The replica count is read from the loaded configuration here, at construction.
        super(primaryConfig, secondaryConfig, config, configLoader.getConfig().getReplicaCount(), log);
        this.store = store;
    }

    @Override
    public @NotNull2 ListenableFuture<Void> buildResponse(@NotNull2 final AttributeDeleteRequest request,
                                                          @NotNull2 final String senderId) {
        return store.delete(request.getCompoundKey());
    }

    @Override
    protected @NotNull2 Class<Void> getResponseType() {
        return Void.class;
    }
}
