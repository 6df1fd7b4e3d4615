package serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.concurrent.atomic.AtomicLong;

/**
 * An AtomicLong travels as its value, since its field cannot be reached by reflection.
 */
public class AtomicLongSerializer extends Serializer<AtomicLong> {

    @Override
    public void write(final Kryo kryo, final Output output, final AtomicLong value) {
        output.writeLong(value.get());
    }

    @Override
    public AtomicLong read(final Kryo kryo, final Input input, final Class<AtomicLong> type) {
        return new AtomicLong(input.readLong());
    }
}
