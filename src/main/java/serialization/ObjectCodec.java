package serialization;

import annotation.NotNull2;

import codec.DeserializationException;
import response.ResponseStatus;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The ObjectCodec interface defines a standard way to
 * serialize/deserialize an Object.
 *
 */
public interface ObjectCodec {

    /**
     * Deserializes the received bytes into the given class.
     *
     * @param is the InputStream from which to read the bytes.
     *     Must not be null.
     * @param clazz type of the Object to which to deserialize.  Must
     *     not be null.
     * @return the Object deserialized.
     * @throws DeserializationException if the object could not be deserialized.
     */
    <T> T deserialize(@NotNull2 InputStream is,
                      @NotNull2 Class<T> clazz) throws DeserializationException;


    /**
     * Serializes the given Object to send over the wire.
     *
     * @param object the Object to serialize.  Must not be null.
     * @param os the OutputStream to which to write the serialized
     *     bytes.  Must not be null.
     */
    void serialize(@NotNull2 Object object,
                   @NotNull2 OutputStream os);


    /**
     * Deserializes the received bytes into the given class.
     *
     * @param bytes the bytes to deserialize.  Must not be null.
     * @param clazz type of the Object to which to deserialize.  Must
     *     not be null.
     * @return the Object deserialized.
     * @throws DeserializationException if the object could not be deserialized.
     */
    <T> T deserialize(@NotNull2 byte[] bytes,
                      @NotNull2 Class<T> clazz)
            throws DeserializationException;


    /**
     * Deserializes the received bytes into it's original type.
     *
     * @param bytes the bytes to deserialize.  Must not be null.
     * @return the Object deserialized.
     * @throws DeserializationException if the object could not be deserialized.
     */
    Object deserialize(@NotNull2 byte[] bytes)
            throws DeserializationException;


    /**
     * Deserializes a range of the received bytes into it's original type.
     *
     * @param bytes the bytes to deserialize.  Must not be null.
     * @param offset the start of the range.
     * @param length the length of the range.
     * @return the Object deserialized.
     * @throws DeserializationException if the object could not be deserialized.
     */
    Object deserialize(@NotNull2 byte[] bytes,
                       int offset,
                       int length)
            throws DeserializationException;


    /**
     * Serializes the given Object to send over the wire.
     *
     * @param object the Object to serialize.  Must not be null.
     * @return the serialized bytes.
     */
    byte[] serialize(@NotNull2 Object object);


    /**
     * Serializes the given Object to send over the wire.
     *
     * @param object the Object to serialize.  Must not be null.
     * @return the serialized bytes.
     */
    <T> byte[] serializeTyped(@NotNull2 T object);


    /**
     * Serializes the given ResponseStatus to send over the wire.
     *
     * @param object the ResponseStatus to serialize.  Must not be null.
     * @return the serialized bytes.
     */
    byte[] serializeCode(@NotNull2 ResponseStatus object);


    /**
     * Serializes the given flag to send over the wire.
     *
     * @param flag the flag to serialize.
     * @return the serialized bytes.
     */
    byte[] serializeFlag(boolean flag);
}
