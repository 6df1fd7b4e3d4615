/*
 * Receives batches of attribute replications and writes each attribute to the store with the
 * timestamp of the replication it came in, then acknowledges the whole batch once.
 */
package attribute;

import annotation.NotNull2;
import app.request.RequestReceiver;
import clientdata.ClientDataStore;
import key.CompoundKey;
import key.ReplicationKey;
import response.ResponseListener;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Takes the attributes that another node hands over to this one, keeping the newer value of each.
 */
@Singleton
public class AttributeReplicationBatchedHandler implements RequestReceiver<AttributeReplicationBatchedRequest> {

    private final ClientDataStore store;

    @Inject
    public AttributeReplicationBatchedHandler(final ClientDataStore store) {
        this.store = store;
    }

    @Override
    public void receive(@NotNull2 final AttributeReplicationBatchedRequest request,
                        @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        for (final AttributeReplicationRequest replication : request.getRequests()) {
            final ReplicationKey key = replication.getReplicationKey();
            // Each attribute of a replication key becomes its own compound key: key c1 with
            // attributes a and b gives two replicated calls, for (c1, a) and (c1, b), both with
            // that replication's timestamp.
            key.getAttributes().forEach((attribute, value) ->
                    store.replicated(new CompoundKey(key.getKey(), attribute), value, replication.getTimestamp()));
        }
        // Reached only after every replicated call has returned: an empty batch is acknowledged at
        // once, and an exception above leaves the batch unacknowledged.
        responseListener.acknowledge();
    }
}
