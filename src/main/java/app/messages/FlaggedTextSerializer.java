/*
 * Kryo serializer for FlaggedText, written as a boolean flag followed by a nullable string, then
 * read back in the same order and passed to the FlaggedText constructor.
 */
package app.messages;

import persistence.retained.FlaggedText;

import annotation.NotNull;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class FlaggedTextSerializer extends Serializer {

    public void writeFlagged(@NotNull Kryo kryo, @NotNull Output output, @NotNull FlaggedText object) {
        output.writeBoolean(object.isValid());
        // writeObjectOrNull adds a null marker, so a null text survives the round trip as null.
        kryo.writeObjectOrNull(output, object.getText(), String.class);
    }

    @NotNull
    public FlaggedText readFlagged(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<FlaggedText> type) {
        // The order must mirror writeFlagged, with the boolean first and then the text; swapping
        // them misreads both.
        boolean valid = input.readBoolean();
        String text = kryo.readObjectOrNull(input, String.class);
        return new FlaggedText(valid, text);
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
        return readFlagged(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
        writeFlagged(kryo, output, (FlaggedText) object);
    }
}
