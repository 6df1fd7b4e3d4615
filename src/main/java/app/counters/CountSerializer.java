/*
 * Kryo serializer that stores a Count as a single int and rebuilds it through the Count
 * constructor. Read and write cast and delegate.
 */
package app.counters;

import counts.Count;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class CountSerializer extends Serializer {

    public void writeCount(Kryo kryo, Output output, Count object) {
        output.writeInt(object.getValue());
    }

    public Count readCount(Kryo kryo, Input input, Class<Count> type) {
        // This is a fixed four-byte read matching writeInt, so the stream carries no type tag for
        // this value.
        int value = input.readInt();
        return new Count(value);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return readCount(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        writeCount(kryo, output, (Count) object);
    }
}
