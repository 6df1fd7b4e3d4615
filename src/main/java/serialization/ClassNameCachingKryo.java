package serialization;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Registration;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.util.DefaultClassResolver;
import com.esotericsoftware.kryo.util.DefaultStreamFactory;
import com.esotericsoftware.kryo.util.IntMap;
import com.esotericsoftware.kryo.util.MapReferenceResolver;
import com.esotericsoftware.kryo.util.ObjectMap;
import com.esotericsoftware.kryo.util.Util;
import com.esotericsoftware.minlog.Log;

/**
 * A modified Kryo class that uses a class name caching
 * class resolver.
 *
 */
public class ClassNameCachingKryo
        extends Kryo {

    /**
     * Constructs a modified Kryo object.
     */
    public ClassNameCachingKryo() {
        // Plugs in the caching resolver. Reference tracking uses the map-based resolver.
        super(new CachingClassResolver(),
              new MapReferenceResolver(),
              new DefaultStreamFactory());
    }


    @Override
    protected Serializer newDefaultSerializer(final Class type) {
        // Any type that no registered default serializer matches fails here instead of getting a
        // generic serializer.
        throw new IllegalArgumentException(unregisteredClassMessage(type));
    }


    /**
     * Additional class lookup; none is configured, so the caller
     * falls back to Class.forName.
     */
    private static Class<?> findClass(final String className) {
        return null;
    }


    /**
     * A modified ClassResolver that caches the names of classes.
     */
    private static class CachingClassResolver
            extends DefaultClassResolver {

        /**
         * A CachingClassResolver uses class name caching in addition
         * to class ID caching.
         */
        @Override
        @SuppressWarnings("unchecked")
        protected Registration readName(final Input input) {

            Class type;
            final int nameId;


            // The name ID is read as an unsigned varint and keys the per-graph ID cache.
            nameId = input.readVarInt(true);
            if (nameIdToClass == null) {
                nameIdToClass = new IntMap();
            }
            type = (Class)nameIdToClass.get(nameId);

            if (type == null) {
                // Only read the class name the first time encountered in object graph.
                final String className = input.readString();
                // Looks up the name cache first, so a class name resolved in an earlier read skips
                // class loading.
                type = getTypeByName(className);
                if (type == null) {
                    try {
                        type = ClassNameCachingKryo.findClass(className);
                        if (type == null) {
                            // Passing false loads the class with the Kryo instance's class loader
                            // without running its static initializers.
                            type = Class.forName(className, false, kryo.getClassLoader());
                        }
                    } catch (ClassNotFoundException ex) {
                        throw new KryoException("Unable to find class: " + className, ex);
                    }
                    if (nameToClass == null) {
                        nameToClass = new ObjectMap();
                    }
                    // Cached by name so that later reads of the same name skip Class.forName.
                    nameToClass.put(className, type);
                }
                nameIdToClass.put(nameId, type);
                // The guard avoids building the log string unless trace logging is on.
                if (Log.TRACE) {
                    Log.trace("kryo", "Read class name: " + className);
                }
            } else {
                if (Log.TRACE) {
                    Log.trace("kryo", "Read class name reference " + nameId + ": " + Util.className(type));
                }
            }
            // Resolution of an unregistered class goes through getRegistration and may reach
            // newDefaultSerializer above.
            return kryo.getRegistration(type);
        }
    }
}
