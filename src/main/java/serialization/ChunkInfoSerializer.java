/*
 * Turns a ChunkInfo into its chunk ID string followed by its state's integer code, and rebuilds
 * one from those two fields; Kryo's read and write cast the object and hand it to the typed
 * helpers.
 */
package serialization;

import model.ChunkInfo;
import persistence.retained.ChunkState;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class ChunkInfoSerializer extends Serializer {

    public void writeChunkInfo(final Kryo kryo,
                               final Output output,
                               final ChunkInfo chunk) {
        // The ID is written first and the state code second; readChunkInfo reads in this same
        // order, so changing only one side breaks decoding.
        output.writeString(chunk.getChunkId());
        output.writeInt(chunk.getState().getCode());
    }


    public ChunkInfo readChunkInfo(final Kryo kryo,
                                   final Input input,
                                   final Class<ChunkInfo> chunkClass) {
        final String chunkId = input.readString();
        // Only the state's int code is stored, and ChunkState.fromCode maps it back to the state.
        final ChunkState state = ChunkState.fromCode(input.readInt());

        return new ChunkInfo(chunkId, state);
    }


    @Override
    public Object read(final Kryo kryo,
                       final Input input,
                       final Class aClass) {
        return readChunkInfo(kryo, input, aClass);
    }


    @Override
    public void write(final Kryo kryo,
                      final Output output,
                      final Object o) {
        writeChunkInfo(kryo, output, (ChunkInfo)o);
    }
}
