/*
 * Encodes a cluster message as a broadcast flag, a node id string and an optional byte payload,
 * and decodes the fields in the same order. The payload is framed as a presence boolean, then an
 * int length, then the raw bytes. A null payload therefore comes back as null, while an empty
 * array comes back as an empty array. write and read delegate to writeClusterMessage and
 * readClusterMessage.
 */
package app.codec.messaging;

import annotation.NotNull;
import annotation.Nullable;
import cluster.ClusterMessage;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class ClusterMessageSerializer extends Serializer<ClusterMessage> {

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull ClusterMessage object) {
        writeClusterMessage(kryo, output, object);
    }

    @Nullable
    @Override
    public ClusterMessage read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<ClusterMessage> type) {
        return readClusterMessage(kryo, input, type);
    }

    public void writeClusterMessage(@NotNull Kryo kryo, @NotNull Output output, @NotNull ClusterMessage object) {
        output.writeBoolean(object.isBroadcast());
        output.writeString(object.getClusterNodeId());
        byte[] message = object.getMessage();
        // A flag tells the reader whether a payload follows.
        output.writeBoolean(message != null);
        if(message != null) {
            // The length prefix tells the reader how many bytes to take. A 5-byte payload appears
            // in the stream as true, then 5, then the five bytes.
            output.writeInt(message.length);
            output.writeBytes(message);
        }
    }

    @Nullable
    public ClusterMessage readClusterMessage(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<ClusterMessage> type) {
        boolean broadcast = input.readBoolean();
        // Holds the value written from getClusterNodeId and goes back into the second constructor
        // argument.
        String clientId = input.readString();
        // The payload is optional: it is present only when its flag is set
        if (input.readBoolean()) {
            // The length is read first and then that many bytes are taken. With length 0 this
            // yields an empty array, not null.
            byte[] payload = input.readBytes(input.readInt());
            return new ClusterMessage(
                    broadcast,
                    clientId,
                    payload
            );
        }
        else {
            // With the flag clear, no length or bytes were written, so nothing more is read and
            // the payload stays null.
            return new ClusterMessage(
                    broadcast,
                    clientId,
                    null
            );
        }
    }

}
