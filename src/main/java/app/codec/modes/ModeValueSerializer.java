/*
 * Encodes a data-import finished request by the int value of its Mode result. On read,
 * Mode.fromValue turns that int back into a Mode. write and read delegate to writeModeValue and
 * readModeValue.
 */
package app.codec.modes;

import annotation.NotNull;
import transfer.DataImportFinishedRequest;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import restore.Mode;

public class ModeValueSerializer extends Serializer<DataImportFinishedRequest> {

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull DataImportFinishedRequest object) {
        writeModeValue(kryo, output, object);
    }

    @NotNull
    @Override
    public DataImportFinishedRequest read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<DataImportFinishedRequest> type) {
        return readModeValue(kryo, input, type);
    }

    public void writeModeValue(@NotNull Kryo kryo, @NotNull Output output, @NotNull DataImportFinishedRequest object) {
        // Only the numeric value crosses the wire, so both ends must map values to Mode constants
        // in the same way.
        output.writeInt(object.getImportResult().getValue());
    }

    @NotNull
    public DataImportFinishedRequest readModeValue(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<DataImportFinishedRequest> type) {
        // Mode.fromValue decides what the stored int means. The int is four fixed bytes, matching
        // the writeInt in writeModeValue.
        Mode level = Mode.fromValue(input.readInt());
        return new DataImportFinishedRequest(level);
    }

}
