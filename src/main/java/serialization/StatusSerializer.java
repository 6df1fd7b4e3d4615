/*
 * Stores a Result.Status as nothing but its int code and restores it through
 * Result.Status.fromCode, with Kryo's read and write casting and delegating to the typed helpers.
 */
package serialization;

import result.Result;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class StatusSerializer extends Serializer {

    public void writeStatus(final Kryo kryo,
                            final Output output,
                            final Result.Status status) {
        output.writeInt(status.getCode());
    }


    public Result.Status readStatus(final Kryo kryo,
                                    final Input input,
                                    final Class<Result.Status> statusClass) {
        // The status is rebuilt purely from the single int that writeStatus wrote, so both sides
        // must agree on the codes.
        return Result.Status.fromCode(input.readInt());
    }


    @Override
    public Object read(final Kryo kryo,
                       final Input input,
                       final Class aClass) {
        return readStatus(kryo, input, aClass);
    }


    @Override
    public void write(final Kryo kryo,
                      final Output output,
                      final Object o) {
        writeStatus(kryo, output, (Result.Status)o);
    }
}
