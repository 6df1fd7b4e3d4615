/*
 * Writes the held value with its class tag, so any type can be read back without a type hint.
 */
package serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.util.concurrent.atomic.AtomicReference;

/**
 * An AtomicReference travels as the object it holds, null included.
 */
public class AtomicReferenceSerializer extends Serializer<AtomicReference<Object>> {

    @Override
    public void write(final Kryo kryo, final Output output, final AtomicReference<Object> value) {
        kryo.writeClassAndObject(output, value.get());
    }

    @Override
    public AtomicReference<Object> read(final Kryo kryo, final Input input, final Class<AtomicReference<Object>> type) {
        // The read must mirror the write with readClassAndObject, which returns whatever was
        // written, null included, and wraps it in a new AtomicReference.
        return new AtomicReference<>(kryo.readClassAndObject(input));
    }
}
