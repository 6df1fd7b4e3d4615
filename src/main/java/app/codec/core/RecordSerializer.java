/*
 * Encodes a single-topic subscription-add request with Kryo as a long timestamp, the client id
 * string, and one Account object written without a class tag. write and read delegate to
 * writeRecord and readRecord, and both must keep the same field order, because the stream carries
 * no field names.
 */
package app.codec.core;

import topic.Account;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import session.ClientSessionSubscriptionAddRequest;

public class RecordSerializer extends Serializer<ClientSessionSubscriptionAddRequest> {

    @Override
    public void write(Kryo kryo, Output output, ClientSessionSubscriptionAddRequest object) {
        writeRecord(kryo, output, object);
    }

    @Override
    public ClientSessionSubscriptionAddRequest read(Kryo kryo, Input input, Class<ClientSessionSubscriptionAddRequest> type) {
        return readRecord(kryo, input, type);
    }

    public void writeRecord(Kryo kryo, Output output, ClientSessionSubscriptionAddRequest object) {
        output.writeLong(object.getTimestamp());
        output.writeString(object.getClientId());
        // No class tag is written, so the reader has to supply the class itself, as readRecord
        // does with Account.
        kryo.writeObject(output, object.getTopic());
    }

    public ClientSessionSubscriptionAddRequest readRecord(Kryo kryo, Input input, Class<ClientSessionSubscriptionAddRequest> type) {
        long time = input.readLong();
        String clientId = input.readString();
        // This read comes last because the Account bytes follow the string in the stream. Reading
        // it earlier would misalign the string and the long.
        Account topic = kryo.readObject(input, Account.class);
        return new ClientSessionSubscriptionAddRequest(
                time,
                clientId,
                topic
        );
    }

}
