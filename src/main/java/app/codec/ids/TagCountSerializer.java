/*
 * Encodes a file-chunk request as its file name followed by its chunk index. It reads them back in
 * the same order to build a new FileChunkRequest. write and read delegate to writeTagCount and
 * readTagCount.
 */
package app.codec.ids;

import annotation.NotNull;
import transfer.FileChunkRequest;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class TagCountSerializer extends Serializer<FileChunkRequest> {

    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull FileChunkRequest object) {
        writeTagCount(kryo, output, object);
    }

    @NotNull
    @Override
    public FileChunkRequest read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<FileChunkRequest> type) {
        return readTagCount(kryo, input, type);
    }

    public void writeTagCount(@NotNull Kryo kryo, @NotNull Output output, @NotNull FileChunkRequest object) {
        output.writeString(object.getFileName());
        // The index follows the name. For example, name "report" with chunk 3 is written as the
        // string and then the int 3.
        output.writeInt(object.getChunkIndex());
    }

    @NotNull
    public FileChunkRequest readTagCount(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<FileChunkRequest> type) {
        String fileName = input.readString();
        // Must be read after the string, because reading the int first would take bytes of the
        // file name as the index.
        int chunkIndex = input.readInt();
        return new FileChunkRequest(fileName, chunkIndex);
    }

}
