/*
 * Kryo serializer for LabeledText, written as the kind's ordinal followed by the text. Reading
 * takes both in that order and maps the int back through LabelKind.fromOrdinal.
 */
package app.sessions;

import message.LabeledText;

import labels.LabelKind;

import annotation.NotNull;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class LabeledSerializer extends Serializer {

    public void writeLabeled(@NotNull Kryo kryo, @NotNull Output output, @NotNull LabeledText object) {
        // Writing the ordinal ties stored data to LabelKind's declaration order.
        output.writeInt(object.getKind().ordinal());
        output.writeString(object.getText());
    }

    @NotNull
    public LabeledText readLabeled(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<LabeledText> type) {
        int ordinal = input.readInt();
        String text = input.readString();
        LabelKind kind = LabelKind.fromOrdinal(ordinal);
        // The constructor takes text before kind, the reverse of the stream order.
        return new LabeledText(text, kind);
    }

    @Override
    @NotNull
    public Object read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class type) {
        return readLabeled(kryo, input, type);
    }

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull Object object) {
        writeLabeled(kryo, output, (LabeledText) object);
    }
}
