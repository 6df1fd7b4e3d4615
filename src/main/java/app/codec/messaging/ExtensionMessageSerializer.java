/*
 * Encodes an extension messaging send request as three parts: the extension id string, a
 * length-prefixed byte payload, and the options object with its class tag. It rebuilds the request
 * from those parts. write and read delegate to writeExtensionMessage and readExtensionMessage.
 * Unlike the cluster message codec, there is no presence flag, so the payload is written directly
 * as a length followed by its bytes.
 */
package app.codec.messaging;

import annotation.NotNull;
import app.extension.ExtensionMessagingSendRequest;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.ExtensionMessageOptions;

public class ExtensionMessageSerializer extends Serializer<ExtensionMessagingSendRequest> {

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull ExtensionMessagingSendRequest object) {
        writeExtensionMessage(kryo, output, object);
    }

    @NotNull
    @Override
    public ExtensionMessagingSendRequest read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<ExtensionMessagingSendRequest> type) {
        return readExtensionMessage(kryo, input, type);
    }

    public void writeExtensionMessage(@NotNull Kryo kryo, @NotNull Output output, @NotNull ExtensionMessagingSendRequest object) {
        String extensionId = object.getExtensionId();
        byte[] payload = object.getPayload();
        ExtensionMessageOptions options = object.getOptions();
        output.writeString(extensionId);
        // The length goes first so the reader knows how many bytes to take. A 3-byte payload
        // becomes 3, then its three bytes.
        output.writeInt(payload.length);
        output.writeBytes(payload);
        // Options carry a class tag, so the reader gets back whatever concrete options type was
        // written and casts it to ExtensionMessageOptions.
        kryo.writeClassAndObject(output, options);
    }

    @NotNull
    public ExtensionMessagingSendRequest readExtensionMessage(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<ExtensionMessagingSendRequest> type) {
        String extensionId = input.readString();
        // The int read here is the length written just before the bytes. It has to be read before
        // the options, which follow the payload.
        byte[] payload = input.readBytes(input.readInt());
        ExtensionMessageOptions options = (ExtensionMessageOptions) kryo.readClassAndObject(input);
        // The arguments follow the constructor's order, with options before payload, which differs
        // from the order in the stream.
        return new ExtensionMessagingSendRequest(
                extensionId,
                options,
                payload
        );
    }

}
