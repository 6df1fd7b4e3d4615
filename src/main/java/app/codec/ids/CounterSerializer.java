/*
 * Encodes a data-export trigger request as its single long trigger id and rebuilds a new request
 * from that long. write and read delegate to writeCounter and readCounter, which ignore the Kryo
 * instance and the class argument.
 */
package app.codec.ids;

import annotation.NotNull;
import transfer.DataExportTriggerRequest;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class CounterSerializer extends Serializer<DataExportTriggerRequest>  {

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull DataExportTriggerRequest object) {
        writeCounter(kryo, output, object);
    }

    @NotNull
    @Override
    public DataExportTriggerRequest read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<DataExportTriggerRequest> type) {
        return readCounter(kryo, input, type);
    }

    public void writeCounter(@NotNull Kryo kryo, @NotNull Output output, @NotNull DataExportTriggerRequest object) {
        // Kryo's writeLong with no variable-length option writes a fixed eight bytes.
        output.writeLong(object.getTriggerId());
    }

    @NotNull
    public DataExportTriggerRequest readCounter(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<DataExportTriggerRequest> type) {
        // Reads back the eight bytes writeCounter wrote. For example, trigger id 42 is written as
        // a long and comes back as a request holding 42.
        return new DataExportTriggerRequest(input.readLong());
    }
}
