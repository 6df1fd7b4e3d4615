/*
 * Encodes a data-export delete request as its single long export id and rebuilds a new request
 * from that long. write and read delegate to writeTimestamp and readTimestamp, which ignore the
 * Kryo instance and the class argument.
 */
package app.codec.ids;

import annotation.NotNull;
import transfer.DataExportDeleteRequest;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class TimestampSerializer extends Serializer<DataExportDeleteRequest> {

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull DataExportDeleteRequest object) {
        writeTimestamp(kryo, output, object);
    }

    @NotNull
    @Override
    public DataExportDeleteRequest read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<DataExportDeleteRequest> type) {
        return readTimestamp(kryo, input, type);
    }

    public void writeTimestamp(@NotNull Kryo kryo, @NotNull Output output, @NotNull DataExportDeleteRequest object) {
        // Kryo's writeLong with no variable-length option writes a fixed eight bytes.
        output.writeLong(object.getExportId());
    }

    @NotNull
    public DataExportDeleteRequest readTimestamp(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<DataExportDeleteRequest> type) {
        // Reads back the eight bytes writeTimestamp wrote. For example, export id 7 returns a
        // request holding 7.
        return new DataExportDeleteRequest(input.readLong());
    }
}
