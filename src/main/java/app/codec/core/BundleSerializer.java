/*
 * Converts a batched subscription-add replication request to Kryo bytes and back. write and read
 * only delegate to writeBundle and readBundle. Those two handle four fields in a fixed order: a
 * long timestamp, the clock object with no class tag, the client id string, and the topic set with
 * its class tag. readBundle must consume the fields in exactly the order writeBundle produced
 * them, so a new field has to go in at the same position in both methods.
 */
package app.codec.core;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import filter.Filter;
import session.ClientSessionSubscriptionBatchedAddReplicationRequest;

public class BundleSerializer extends Serializer<ClientSessionSubscriptionBatchedAddReplicationRequest> {

    @Override
    public void write(Kryo kryo, Output output, ClientSessionSubscriptionBatchedAddReplicationRequest object) {
        writeBundle(kryo, output, object);
    }

    @Override
    public ClientSessionSubscriptionBatchedAddReplicationRequest read(Kryo kryo, Input input, Class<ClientSessionSubscriptionBatchedAddReplicationRequest> type) {
        return readBundle(kryo, input, type);
    }

    public void writeBundle(Kryo kryo, Output output, ClientSessionSubscriptionBatchedAddReplicationRequest object) {
        output.writeLong(object.getTimestamp());
        // No class tag is written here, so the reader cannot discover the type and must name it
        // itself, as readBundle does with Filter.
        kryo.writeObject(output, object.getVectorClock());
        output.writeString(object.getClientId());
        // Writing the class tag lets readBundle rebuild the set without naming its concrete type.
        kryo.writeClassAndObject(output, object.getTopics());
    }

    public ClientSessionSubscriptionBatchedAddReplicationRequest readBundle(Kryo kryo, Input input, Class<ClientSessionSubscriptionBatchedAddReplicationRequest> type) {
        long timestamp = input.readLong();
        Filter filter = kryo.readObject(input, Filter.class);
        String clientId = input.readString();
        // The raw cast succeeds only if the tagged class read back is an ImmutableSet type;
        // writeBundle writes whatever getTopics returns.
        ImmutableSet topics = (ImmutableSet) kryo.readClassAndObject(input);
        return new ClientSessionSubscriptionBatchedAddReplicationRequest(
                timestamp,
                filter,
                clientId,
                topics
        );
    }

}
