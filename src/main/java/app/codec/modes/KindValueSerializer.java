/*
 * Encodes a trigger status response by the int code of its status and rebuilds the status with
 * TriggerStatus.fromCode. write and read delegate to writeKindValue and readKindValue, which
 * ignore the Kryo instance and the class argument.
 */
package app.codec.modes;

import annotation.NotNull;
import transfer.TriggerStatusResponse;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class KindValueSerializer extends Serializer<TriggerStatusResponse> {

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull TriggerStatusResponse object) {
        writeKindValue(kryo, output, object);
    }

    @NotNull
    @Override
    public TriggerStatusResponse read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<TriggerStatusResponse> type) {
        return readKindValue(kryo, input, type);
    }

    public void writeKindValue(@NotNull Kryo kryo, @NotNull Output output, @NotNull TriggerStatusResponse object) {
        // Only the code is sent, so the writer and the reader must share the same code-to-status
        // mapping.
        output.writeInt(object.getStatus().getCode());
    }

    @NotNull
    public TriggerStatusResponse readKindValue(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<TriggerStatusResponse> type) {
        int code = input.readInt();
        // fromCode decides which status an incoming int becomes. The int is read as four fixed
        // bytes to match writeInt.
        return new TriggerStatusResponse(TriggerStatusResponse.TriggerStatus.fromCode(code));
    }
}
