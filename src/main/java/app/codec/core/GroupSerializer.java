/*
 * Encodes a batched subscription-add request with Kryo as three fields: a long timestamp, the
 * client id string, and the topic set written with its class tag. write and read delegate to
 * writeGroup and readGroup, and readGroup consumes the fields in exactly the order writeGroup
 * produced them. Unlike the replication request codecs in this package, no clock object sits
 * between the timestamp and the client id.
 */
package app.codec.core;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import session.ClientSessionSubscriptionBatchedAddRequest;

public class GroupSerializer extends Serializer<ClientSessionSubscriptionBatchedAddRequest> {

    @Override
    public void write(Kryo kryo, Output output, ClientSessionSubscriptionBatchedAddRequest object) {
        writeGroup(kryo, output, object);
    }

    @Override
    public ClientSessionSubscriptionBatchedAddRequest read(Kryo kryo, Input input, Class<ClientSessionSubscriptionBatchedAddRequest> type) {
        return readGroup(kryo, input, type);
    }

    public void writeGroup(Kryo kryo, Output output, ClientSessionSubscriptionBatchedAddRequest object) {
        output.writeLong(object.getTimestamp());
        output.writeString(object.getClientId());
        // The class tag travels with the set, so the reader can recreate it without knowing its
        // concrete type.
        kryo.writeClassAndObject(output, object.getTopics());
    }

    public ClientSessionSubscriptionBatchedAddRequest readGroup(Kryo kryo, Input input, Class<ClientSessionSubscriptionBatchedAddRequest> type) {
        long timestamp = input.readLong();
        String clientId = input.readString();
        // The cast holds only when the tagged class read back is an ImmutableSet type.
        ImmutableSet topics = (ImmutableSet) kryo.readClassAndObject(input);
        return new ClientSessionSubscriptionBatchedAddRequest(
                timestamp,
                clientId,
                topics
        );
    }

}
