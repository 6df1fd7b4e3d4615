/*
 * Writes an ImmutableMap by copying it into a HashMap and letting Kryo write that with its class,
 * and reads it back by copying the decoded HashMap into a new ImmutableMap.
 */
package serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;

public class ImmutableMapSerializer extends Serializer {

    public void writeMap(final Kryo kryo,
                         final Output output,
                         final ImmutableMap map) {
        // Because a HashMap is what gets written, the rebuilt ImmutableMap iterates in that
        // HashMap's order rather than the original map's order.
        kryo.writeClassAndObject(output, new HashMap(map));
    }


    public ImmutableMap readMap(final Kryo kryo,
                                final Input input,
                                final Class<ImmutableMap> mapClass) {
        // The cast depends on the stream holding a HashMap, which writeMap always writes.
        return ImmutableMap.copyOf((HashMap)kryo.readClassAndObject(input));
    }


    @Override
    public Object read(final Kryo kryo,
                       final Input input,
                       final Class aClass) {
        return readMap(kryo, input, aClass);
    }


    @Override
    public void write(final Kryo kryo,
                      final Output output,
                      final Object o) {
        writeMap(kryo, output, (ImmutableMap)o);
    }
}
