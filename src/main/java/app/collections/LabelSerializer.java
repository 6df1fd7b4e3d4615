/*
 * Kryo serializer for TraceDeleteRequest whose wire form is just its path string. The raw
 * overrides cast and forward to the typed pair.
 */
package app.collections;

import trace.TraceDeleteRequest;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class LabelSerializer extends Serializer {

    public void writeLabel(Kryo kryo, Output output, TraceDeleteRequest object) {
        output.writeString(object.getPath());
    }

    public TraceDeleteRequest readLabel(Kryo kryo, Input input, Class<TraceDeleteRequest> type) {
        // Reads the one string written by writeLabel, so both methods must change together if a
        // field is added.
        String path = input.readString();
        return new TraceDeleteRequest(path);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return readLabel(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        writeLabel(kryo, output, (TraceDeleteRequest) object);
    }
}
