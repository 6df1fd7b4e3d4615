/*
 * Encodes a StringPair as its first string followed by its second and decodes them in the same
 * order into a new StringPair.
 */
package serialization;

import model.StringPair;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class StringPairSerializer extends Serializer {

    public void writeStringPair(final Kryo kryo,
                                final Output output,
                                final StringPair t) {
        // Order matters: readStringPair treats the first string read as the first element, so
        // swapping these writes would swap the pair on decode.
        output.writeString(t.getFirst());
        output.writeString(t.getSecond());
    }


    public StringPair readStringPair(final Kryo kryo,
                                     final Input input,
                                     final Class<StringPair> tupleClass) {
        final String a = input.readString();
        final String b = input.readString();

        // Kryo's readString returns null for a null written by writeString, so null elements reach
        // this constructor as null.
        return new StringPair(a, b);
    }


    @Override
    public Object read(final Kryo kryo,
                       final Input input,
                       final Class aClass) {
        return readStringPair(kryo, input, aClass);
    }


    @Override
    public void write(final Kryo kryo,
                      final Output output,
                      final Object o) {
        writeStringPair(kryo, output, (StringPair)o);
    }
}
