/*
 * Answers a read of one attribute: buildResponse looks up the compound key in the store and
 * returns the bytes in an already completed future, and getResponseType names byte[] to match. The
 * lookup itself runs synchronously, inside buildResponse.
 */
package attribute;

import annotation.NotNull2;
import app.request.ExecutorRequestHandler;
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
 * On the owner of a client id: answers the value of one attribute of the client, or nothing if it has none.
 */
@Singleton
public class AttributeRetrieveHandler extends ExecutorRequestHandler<AttributeRetrieveRequest, byte[]> {

    private static final Logger log = LoggerFactory.getLogger(AttributeRetrieveHandler.class);

    private final ClientDataStore store;

    @Inject
    public AttributeRetrieveHandler(final ClientDataStore store, final @ClusterConfigQualifier ClusterConfig primaryConfig,
            final @SecondaryQueue ClusterConfig secondaryConfig, final ClusterConfiguration config,
            final ConfigLoader configLoader) {
        super(primaryConfig, secondaryConfig, config, configLoader.getConfig().getReplicaCount(), log);
        this.store = store;
    }

    @Override
    public @NotNull2 ListenableFuture<byte[]> buildResponse(@NotNull2 final AttributeRetrieveRequest request,
                                                            @NotNull2 final String senderId) {
        // If get returns null, the future completes with null rather than failing, so the caller
        // receives an empty answer.
        return Futures.immediateFuture(store.get(request.getCompoundKey()));
    }

    @Override
    protected @NotNull2 Class<byte[]> getResponseType() {
        // Agrees with the byte[] type argument of the class and with the type that buildResponse
        // completes its future with.
        return byte[].class;
    }
}
