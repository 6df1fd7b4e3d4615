/*
 * Serializes objects with pooled Kryo instances, writing each object together with its class, and
 * reads them back with an optional type check. Every serialize variant goes through write and
 * every deserialize variant through read. Both borrow an instance from the pool and return it in a
 * finally block. The typed reads then pass their result through as, which checks it against the
 * requested class.
 */
package app.core;

import annotation.NotNull2;
import codec.DeserializationException;
import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.pool.KryoPool;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import org.objenesis.strategy.StdInstantiatorStrategy;
import response.ResponseStatus;
import serialization.ClassNameCachingKryo;
import serialization.ObjectCodec;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Kryo 4 through {@link ClassNameCachingKryo}: each object is written with its class, so every form
 * of {@link ObjectCodec} reads back what any other form wrote. A class crosses the wire only if
 * {@link WireRegistrations} or a default serializer knows it.
 */
@LazySingleton
public class KryoObjectCodec implements ObjectCodec {

    /**
     * A Kryo instance serves one thread at a time.
     */
    private final KryoPool pool = new KryoPool.Builder(KryoObjectCodec::createKryo).softReferences().build();

    /**
     * Builds each pooled instance. Registration happens per instance, so every instance knows the
     * same classes.
     */
    private static Kryo createKryo() {
        final Kryo kryo = new ClassNameCachingKryo();
        // A class without a no-argument constructor is created by Objenesis.
        kryo.setInstantiatorStrategy(new Kryo.DefaultInstantiatorStrategy(new StdInstantiatorStrategy()));
        WireRegistrations.register(kryo);
        return kryo;
    }

    @Override
    public <T> T deserialize(@NotNull2 final InputStream is, @NotNull2 final Class<T> clazz) throws DeserializationException {
        return as(read(new Input(is)), clazz);
    }

    @Override
    public void serialize(@NotNull2 final Object object, @NotNull2 final OutputStream os) {
        final Output output = new Output(os);
        write(object, output);
        // Output buffers its writes; without flush, the tail of the object could stay in the
        // buffer instead of reaching the stream.
        output.flush();
    }

    @Override
    public <T> T deserialize(@NotNull2 final byte[] bytes, @NotNull2 final Class<T> clazz) throws DeserializationException {
        return as(read(new Input(bytes)), clazz);
    }

    @Override
    public Object deserialize(@NotNull2 final byte[] bytes) throws DeserializationException {
        return read(new Input(bytes));
    }

    @Override
    public Object deserialize(@NotNull2 final byte[] bytes, final int offset, final int length) throws DeserializationException {
        return read(new Input(bytes, offset, length));
    }

    @Override
    public byte[] serialize(@NotNull2 final Object object) {
        // Starts with a 256-byte buffer; a maximum of -1 lets it grow without limit, so a large
        // object does not overflow it.
        final Output output = new Output(256, -1);
        write(object, output);
        return output.toBytes();
    }

    @Override
    public <T> byte[] serializeTyped(@NotNull2 final T object) {
        // Written through the same path as serialize, class included, so any deserialize method
        // reads it back.
        return serialize(object);
    }

    @Override
    public byte[] serializeCode(@NotNull2 final ResponseStatus object) {
        return serialize(object);
    }

    @Override
    public byte[] serializeFlag(final boolean flag) {
        // The boolean is boxed to Boolean and written like any other object.
        return serialize(flag);
    }

    private static <T> T as(final Object object, final Class<T> clazz) throws DeserializationException {
        // null passes through, since cast returns null for it. An object of another class fails;
        // e.g. an Integer read where String was asked gives "Expected java.lang.String but read
        // java.lang.Integer."
        if (object != null && !clazz.isInstance(object)) {
            throw new DeserializationException("Expected " + clazz.getName() + " but read " + object.getClass().getName() + ".", null);
        }
        return clazz.cast(object);
    }

    private void write(final Object object, final Output output) {
        final Kryo kryo = pool.borrow();
        try {
            // Writing the class with the object is what lets read work without knowing the type.
            kryo.writeClassAndObject(output, object);
        } finally {
            // Released in finally, so an exception does not drop the instance from the pool.
            pool.release(kryo);
        }
    }

    private Object read(final Input input) throws DeserializationException {
        final Kryo kryo = pool.borrow();
        try {
            return kryo.readClassAndObject(input);
        } catch (final RuntimeException e) {
            throw new DeserializationException("The bytes cannot be read: " + e.getMessage(), e);
        } finally {
            pool.release(kryo);
        }
    }
}
