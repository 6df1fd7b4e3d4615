/*
 * Kryo serializer for TraceBroadcastRequest whose wire form is only the item list, tagged with its
 * class, and reading rebuilds the request from that list. The raw read and write overrides cast
 * and forward to the typed methods.
 */
package app.collections;

import trace.TraceBroadcastRequest;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableList;

public class ItemListSerializer extends Serializer {

    public void writeItemList(Kryo kryo, Output output, TraceBroadcastRequest object) {
        kryo.writeClassAndObject(output, object.getItems());
    }

    public TraceBroadcastRequest readItemList(Kryo kryo, Input input, Class<TraceBroadcastRequest> type) {
        // Throws ClassCastException unless the stored items decode as an ImmutableList.
        ImmutableList items = (ImmutableList) kryo.readClassAndObject(input);
        return new TraceBroadcastRequest(items);
    }

    @Override
    public Object read(Kryo kryo, Input input, Class type) {
        return readItemList(kryo, input, type);
    }

    @Override
    public void write(Kryo kryo, Output output, Object object) {
        writeItemList(kryo, output, (TraceBroadcastRequest) object);
    }
}
