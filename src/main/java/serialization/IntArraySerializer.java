/*
 * Encodes an ImmutableIntArray as its length followed by each element, all written as Kryo ints,
 * and decodes it by reading the length and then that many ints into a builder.
 */
package serialization;

import annotation.NotNull2;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.primitives.ImmutableIntArray;

/**
 * The IntArraySerializer class is used to read and write an
 * ImmutableIntArray instance from/to a Kryo stream.
 *
 */
public class IntArraySerializer extends Serializer {

    public void writeIntArray(@NotNull2 final Kryo kryo,
                              @NotNull2 final Output output,
                              @NotNull2 final ImmutableIntArray tokens) {
        // The count prefix tells readIntArray how many values follow; for example the array [7, 9]
        // is written as 2, 7, 9.
        output.writeInt(tokens.length());
        for (int i = 0; i < tokens.length(); i++) {
            output.writeInt(tokens.get(i));
        }
    }


    @NotNull2
    public ImmutableIntArray readIntArray(@NotNull2 final Kryo kryo,
                                          @NotNull2 final Input input,
                                          @NotNull2 final Class<ImmutableIntArray> tokensClass) {
        final int count = input.readInt();
        // writeIntArray never writes a negative length, so a negative count means the bytes did
        // not come from it; it is rejected here instead of falling through the loop as an empty
        // array, while a count of 0 does give an empty array.
        if (count < 0) {
            throw new KryoException("Invalid int array length: " + count);
        }
        final ImmutableIntArray.Builder builder = ImmutableIntArray.builder();
        for (int i = 0; i < count; i++) {
            builder.add(input.readInt());
        }

        return builder.build();
    }


    @Override
    @NotNull2
    public Object read(@NotNull2 final Kryo kryo,
                       @NotNull2 final Input input,
                       @NotNull2 final Class aClass) {
        return readIntArray(kryo, input, aClass);
    }


    @Override
    public void write(@NotNull2 final Kryo kryo,
                      @NotNull2 final Output output,
                      @NotNull2 final Object o) {
        // The cast throws ClassCastException if Kryo sends any object other than an
        // ImmutableIntArray to this serializer.
        writeIntArray(kryo, output, (ImmutableIntArray)o);
    }
}
