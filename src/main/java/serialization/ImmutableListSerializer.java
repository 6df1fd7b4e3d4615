/*
 * Serializes a Guava ImmutableList by writing its elements as an ArrayList tagged with that class,
 * and reads that ArrayList back into a new ImmutableList. The raw read and write overrides only
 * cast and delegate to readList and writeList.
 */
package serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;

public class ImmutableListSerializer
        extends Serializer {

    public void writeList(final Kryo kryo,
                          final Output output,
                          final ImmutableList list) {
        // Copied into an ArrayList so the list travels under ArrayList's class and serializer. The
        // reader casts back to ArrayList; element order is kept.
        kryo.writeClassAndObject(output, new ArrayList(list));
    }


    public ImmutableList readList(final Kryo kryo,
                                  final Input input,
                                  final Class listClass) {
        // The object read is expected to be the ArrayList that writeList wrote, so any other class
        // fails the cast; copyOf builds the immutable result in the same order.
        return ImmutableList.copyOf((ArrayList<?>)kryo.readClassAndObject(input));
    }


    @Override
    public Object read(final Kryo kryo,
                       final Input input,
                       final Class aClass) {
        return readList(kryo, input, aClass);
    }


    @Override
    public void write(final Kryo kryo,
                      final Output output,
                      final Object o) {
        // The cast throws ClassCastException if this serializer is handed anything other than an
        // ImmutableList.
        writeList(kryo, output, (ImmutableList)o);
    }
}
