/*
 * Answers a lookup of attributes from the store: buildResponse reads store.getAll for the
 * requested attribute name and wraps the result in an already completed future. The read therefore
 * runs synchronously on the thread that calls buildResponse. The constructor wires the base class
 * like the other executor handlers, with the configured replica count.
 */
package attribute;

import annotation.NotNull2;
import app.request.ExecutorRequestHandler;
import clientdata.ClientDataStore;
import cluster.ClusterConfig;
import com.google.common.collect.ImmutableMap;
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
 * On the owner of a client id: answers all attributes of the client, an {@code ImmutableMap<String,
 * byte[]>} by attribute key.
 */
@Singleton
public class AttributeRetrieveAttributeHandler extends ExecutorRequestHandler<AttributeRetrieveAttributeRequest, ImmutableMap> {

    private static final Logger log = LoggerFactory.getLogger(AttributeRetrieveAttributeHandler.class);

    private final ClientDataStore store;

    @Inject
    public AttributeRetrieveAttributeHandler(final ClientDataStore store, final @ClusterConfigQualifier ClusterConfig primaryConfig,
            final @SecondaryQueue ClusterConfig secondaryConfig, final ClusterConfiguration config,
            final ConfigLoader configLoader) {
        super(primaryConfig, secondaryConfig, config, configLoader.getConfig().getReplicaCount(), log);
        this.store = store;
    }

    @Override
    public @NotNull2 ListenableFuture<ImmutableMap> buildResponse(@NotNull2 final AttributeRetrieveAttributeRequest request,
                                                                  @NotNull2 final String senderId) {
        // The store is read before the future is made, so an exception from getAll is thrown out
        // of buildResponse rather than carried inside the future.
        return Futures.immediateFuture(store.getAll(request.getAttributeName()));
    }

    @Override
    protected @NotNull2 Class<ImmutableMap> getResponseType() {
        // A class literal cannot carry type arguments, so the raw ImmutableMap class stands for
        // the typed map that the handler answers.
        return ImmutableMap.class;
    }
}
