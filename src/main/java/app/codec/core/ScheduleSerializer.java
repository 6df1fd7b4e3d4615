/*
 * Converts a batched subscription-remove replication request to Kryo bytes and back. Its layout
 * matches the add replication codec: a long timestamp, the clock object with no class tag, the
 * client id string, and the topic set with its class tag. write and read delegate to writeSchedule
 * and readSchedule. Because the stream holds no field names, readSchedule must read the fields in
 * exactly the order writeSchedule wrote them.
 */
package app.codec.core;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;
import filter.Filter;
import session.ClientSessionSubscriptionBatchedRemoveReplicationRequest;

public class ScheduleSerializer extends Serializer<ClientSessionSubscriptionBatchedRemoveReplicationRequest> {

    @Override
    public void write(Kryo kryo, Output output, ClientSessionSubscriptionBatchedRemoveReplicationRequest object) {
        writeSchedule(kryo, output, object);
    }

    @Override
    public ClientSessionSubscriptionBatchedRemoveReplicationRequest read(Kryo kryo, Input input, Class<ClientSessionSubscriptionBatchedRemoveReplicationRequest> type) {
        return readSchedule(kryo, input, type);
    }

    public void writeSchedule(Kryo kryo, Output output, ClientSessionSubscriptionBatchedRemoveReplicationRequest object) {
        output.writeLong(object.getTimestamp());
        // Written with no class tag, so readSchedule must name the class when reading it back,
        // which it does with Filter.
        kryo.writeObject(output, object.getVectorClock());
        output.writeString(object.getClientId());
        // The class tag lets the reader recreate the set without naming its concrete type.
        kryo.writeClassAndObject(output, object.getTopics());
    }

    public ClientSessionSubscriptionBatchedRemoveReplicationRequest readSchedule(Kryo kryo, Input input, Class<ClientSessionSubscriptionBatchedRemoveReplicationRequest> type) {
        long timestamp = input.readLong();
        // Must come right after the long and before the string to line up with writeSchedule.
        Filter vectorClock = kryo.readObject(input, Filter.class);
        String clientId = input.readString();
        // The raw cast holds only if the tagged class is an ImmutableSet type.
        ImmutableSet topics = (ImmutableSet) kryo.readClassAndObject(input);
        return new ClientSessionSubscriptionBatchedRemoveReplicationRequest(
                timestamp,
                vectorClock,
                clientId,
                topics
        );
    }
}
