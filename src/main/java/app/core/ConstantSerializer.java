package app.core;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import annotation.NotNull;

/**
 * A serializer which does nothing because it will always use the constant value given in the constructor.
 *
 */
class ConstantSerializer<T> extends Serializer<T> {

    @NotNull
    private final T value;

    ConstantSerializer(@NotNull final T value) {
        this.value = value;
    }

    /**
     * Writes no bytes, so read must consume none. The stream holds nothing for this type.
     */
    @Override
    public void write(@NotNull Kryo kryo, @NotNull Output output, @NotNull T object) {
        //value is constant
    }

    @NotNull
    @Override
    public T read(@NotNull Kryo kryo, @NotNull Input input, @NotNull Class<T> type) {
        // Returns the same instance on every read, whatever was written.
        return value;
    }
}
