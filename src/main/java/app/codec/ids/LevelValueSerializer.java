/*
 * Encodes a data-export finished request by the int value of its Level result. On read,
 * Level.fromValue maps that int back to a Level. write and read delegate to writeLevelValue and
 * readLevelValue.
 */
package app.codec.ids;

import annotation.NotNull;
import backup.Level;
import transfer.DataExportFinishedRequest;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class LevelValueSerializer extends Serializer<DataExportFinishedRequest> {

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull DataExportFinishedRequest object) {
        writeLevelValue(kryo, output, object);
    }

    @NotNull
    @Override
    public DataExportFinishedRequest read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<DataExportFinishedRequest> type) {
        return readLevelValue(kryo, input, type);
    }

    public void writeLevelValue(@NotNull Kryo kryo, @NotNull Output output, @NotNull DataExportFinishedRequest object) {
        // Only the numeric value crosses the wire, so the writer and the reader must use the same
        // value-to-Level mapping.
        output.writeInt(object.getResult().getValue());
    }

    @NotNull
    public DataExportFinishedRequest readLevelValue(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<DataExportFinishedRequest> type) {
        // Level.fromValue decides what a stored int means. The int is four fixed bytes, matching
        // the writeInt in writeLevelValue.
        Level level = Level.fromValue(input.readInt());
        return new DataExportFinishedRequest(level);
    }

}
