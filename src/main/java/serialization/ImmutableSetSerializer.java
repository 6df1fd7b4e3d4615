/*
 * Writes an ImmutableSet as a HashSet copy tagged with its class through Kryo, and reads it back
 * by copying the decoded HashSet into a new ImmutableSet.
 */
package serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableSet;

import java.util.HashSet;

public class ImmutableSetSerializer
        extends Serializer {

    public void writeSet(final Kryo kryo,
                         final Output output,
                         final ImmutableSet set) {
        // After a round trip the elements come back in the HashSet's iteration order, not the
        // original set's order.
        kryo.writeClassAndObject(output, new HashSet(set));
    }


    public ImmutableSet readSet(final Kryo kryo,
                                final Input input,
                                final Class setClass) {
        // The cast holds for data written by writeSet, which always writes a HashSet.
        return ImmutableSet.copyOf((HashSet<?>)kryo.readClassAndObject(input));
    }


    @Override
    public Object read(final Kryo kryo,
                       final Input input,
                       final Class aClass) {
        return readSet(kryo, input, aClass);
    }


    @Override
    public void write(final Kryo kryo,
                      final Output output,
                      final Object o) {
        writeSet(kryo, output, (ImmutableSet)o);
    }
}
