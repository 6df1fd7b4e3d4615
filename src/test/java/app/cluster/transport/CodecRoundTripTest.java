/*
 * Checks KryoObjectCodec against each class that WireRegistrations registers. A
 * ClassNameCachingKryo is filled with the registrations so that each id can be read back to its
 * class. A sample of that class is then serialized, deserialized and compared. sample builds
 * values by reflection, recursing through field types and generic arguments up to a depth limit,
 * and assertDeepEquals walks both objects the same way. Further tests cover the status, flag and
 * typed-message forms, Guava immutable collections, singleton requests, ranged reads from inside a
 * larger buffer, and the refusal of an unregistered class and of unreadable bytes.
 */
package app.cluster.transport;

import app.core.KryoObjectCodec;
import app.core.WireRegistrations;
import codec.DeserializationException;
import com.esotericsoftware.kryo.Kryo;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.ImmutableIntArray;
import org.junit.jupiter.api.Test;
import org.objenesis.ObjenesisStd;
import response.ResponseMessage;
import response.ResponseStatus;
import serialization.ClassNameCachingKryo;
import transfer.DataExportCancelRequest;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Each class registered with the codec comes back whole: a sample with every field set is written
 * and read through the codec, and compared field by field.
 */
class CodecRoundTripTest {

    /**
     * All serializing goes through this codec; the Kryo built in the first test is used only to
     * list the registrations.
     */
    private final KryoObjectCodec codec = new KryoObjectCodec();

    @Test
    void everyRegisteredClassRoundTrips() throws Exception {
        final Kryo kryo = new ClassNameCachingKryo();
        WireRegistrations.register(kryo);
        final List<String> checked = new ArrayList<>();
        // Ids run from 0 up to the next free id, which assumes the ids are contiguous; a missing
        // id would make getRegistration return null.
        for (int id = 0; id < kryo.getNextRegistrationId(); id++) {
            final Class<?> type = kryo.getRegistration(id).getType();
            // Primitives, java.* classes and byte[] are skipped, so only non-JDK classes get
            // sampled.
            if (type.isPrimitive() || type.getName().startsWith("java.") || type == byte[].class) {
                continue;
            }
            if (type.isEnum()) {
                // Each enum constant must deserialize to the very same instance.
                for (final Object constant : type.getEnumConstants()) {
                    assertSame(constant, codec.deserialize(codec.serialize(constant)), type.getName());
                }
            } else {
                // The recursion starts at depth 0. A null sample, meaning an abstract class or an
                // interface, fails here.
                final Object sample = sample(type, type, 0);
                assertNotNull(sample, type.getName());
                assertDeepEquals(sample, codec.deserialize(codec.serialize(sample)), type.getSimpleName());
            }
            checked.add(type.getName());
        }
        // More than 80 checked classes guards against an empty or truncated registration list.
        assertTrue(checked.size() > 80, "only " + checked);
    }

    @Test
    void answersAndCollectionsRoundTrip() throws Exception {
        // serializeCode writes a bare ResponseStatus, which the untyped deserialize returns as the
        // constant.
        assertEquals(ResponseStatus.NOT_RESPONSIBLE, codec.deserialize(codec.serializeCode(ResponseStatus.NOT_RESPONSIBLE)));
        assertEquals(Boolean.TRUE, codec.deserialize(codec.serializeFlag(true), Boolean.class));
        // serializeTyped must keep the status, the error code and the payload's ImmutableList
        // type, all checked below.
        final ResponseMessage<?> message = (ResponseMessage<?>) codec.deserialize(codec.serializeTyped(
                new ResponseMessage<>(ResponseStatus.FAILED, ImmutableList.of("a", "b"), 12)));
        assertEquals(ResponseStatus.FAILED, message.getCode());
        assertEquals(12, message.getErrorCode());
        assertEquals(ImmutableList.of("a", "b"), message.getPayload());
        assertInstanceOf(ImmutableList.class, message.getPayload());
        assertEquals(ImmutableMap.of("k", 1L), codec.deserialize(codec.serialize(ImmutableMap.of("k", 1L))));
        assertEquals(ImmutableSet.of("x", "y"), codec.deserialize(codec.serialize(ImmutableSet.of("x", "y"))));
        // a stateless request writes no byte after its class
        assertSame(DataExportCancelRequest.INSTANCE, codec.deserialize(codec.serialize(DataExportCancelRequest.INSTANCE), DataExportCancelRequest.class));
        // the ranged form reads from inside a larger buffer, as JGroups hands it over
        final byte[] bytes = codec.serialize("text");
        // Two bytes come before the encoding and two after it. For an encoding of n bytes the
        // buffer is n+4 long, and reading from offset 2 for n bytes must give back the text.
        final byte[] framed = new byte[bytes.length + 4];
        System.arraycopy(bytes, 0, framed, 2, bytes.length);
        assertEquals("text", codec.deserialize(framed, 2, bytes.length));
    }

    @Test
    void classWithoutRegistrationIsRefused() {
        // Plain Object has no registration, so serialize throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> codec.serialize(new Object()));
        // Three arbitrary bytes are expected to be refused with DeserializationException and not
        // some other exception.
        assertThrows(DeserializationException.class, () -> codec.deserialize(new byte[]{(byte) 0xFE, (byte) 0xFF, 0x7F}));
    }

    /**
     * A value of the declared type: the one instance of a stateless request, a fixed value of a
     * simple type, a one-element collection, or an instance whose every field holds a sample.
     */
    private static Object sample(final Class<?> raw, final Type type, final int depth) throws Exception {
        // Past depth 5 the sample is null, which stops recursion through types that contain
        // themselves.
        if (depth > 5) {
            return null;
        }
        // A static INSTANCE field of the class's own type marks a singleton, and that instance is
        // the sample.
        for (final Field field : raw.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == raw && field.getName().equals("INSTANCE")) {
                return field.get(null);
            }
        }
        if (raw == String.class) {
            // Simple values add the depth, so values at different levels differ; a String two
            // levels down is text2.
            return "text" + depth;
        } else if (raw == int.class || raw == Integer.class) {
            return 7 + depth;
        } else if (raw == long.class || raw == Long.class) {
            return 42L + depth;
        } else if (raw == boolean.class || raw == Boolean.class) {
            return true;
        } else if (raw == byte[].class) {
            return new byte[]{1, 2, 3};
        } else if (raw == Object.class) {
            return "payload";
        } else if (raw.isEnum()) {
            final Object[] constants = raw.getEnumConstants();
            // The last constant is the sample.
            return constants[constants.length - 1];
        } else if (raw == ImmutableIntArray.class) {
            return ImmutableIntArray.of(3, 5);
        } else if (raw == AtomicLong.class) {
            return new AtomicLong(42L + depth);
        } else if (raw == AtomicReference.class) {
            return new AtomicReference<>("text" + depth);
        } else if (Map.class.isAssignableFrom(raw)) {
            // Key and value types come from the map's generic arguments, falling back to String.
            final Object key = sample(argument(type, 0), argument(type, 0), depth + 1);
            final Object value = sample(argument(type, 1), argument(type, 1), depth + 1);
            // Sorted map types get a sorted map with one entry; every other map gets a one-entry
            // ImmutableMap.
            if (raw == ConcurrentSkipListMap.class) {
                return new ConcurrentSkipListMap<>(ImmutableMap.of(key, value));
            }
            return NavigableMap.class.isAssignableFrom(raw) ? new TreeMap<>(ImmutableMap.of(key, value)) : ImmutableMap.of(key, value);
        } else if (Set.class.isAssignableFrom(raw)) {
            final Object element = sample(argument(type, 0), argument(type, 0), depth + 1);
            // A null element at the depth limit gives an empty set, since Guava immutable sets
            // reject null.
            return element == null ? ImmutableSet.of() : ImmutableSet.of(element);
        } else if (Collection.class.isAssignableFrom(raw)) {
            final Object element = sample(argument(type, 0), argument(type, 0), depth + 1);
            return element == null ? ImmutableList.of() : ImmutableList.of(element);
        } else if (raw.isInterface() || Modifier.isAbstract(raw.getModifiers())) {
            return null;
        }
        // Objenesis creates the object without running a constructor, so classes without a
        // no-argument constructor work too.
        final Object instance = new ObjenesisStd().newInstance(raw);
        // Fills fields up the superclass chain to Object, skipping static and transient ones, as
        // assertDeepEquals also does.
        for (Class<?> c = raw; c != Object.class; c = c.getSuperclass()) {
            for (final Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                    field.setAccessible(true);
                    // The generic type is passed on, so a List<Long> field gets a Long element.
                    field.set(instance, sample(field.getType(), field.getGenericType(), depth + 1));
                }
            }
        }
        return instance;
    }

    /**
     * Returns the raw class of the given type argument; a wildcard, a type variable or a raw type
     * falls back to String. For Map<String, List<Long>> at index 1 the result is List.
     */
    private static Class<?> argument(final Type type, final int index) {
        if (type instanceof ParameterizedType) {
            final Type argument = ((ParameterizedType) type).getActualTypeArguments()[index];
            if (argument instanceof Class) {
                return (Class<?>) argument;
            }
            if (argument instanceof ParameterizedType) {
                return (Class<?>) ((ParameterizedType) argument).getRawType();
            }
        }
        return String.class;
    }

    /**
     * Each step is appended to path, so a failure names the field, for example Foo.items[0].name.
     */
    private static void assertDeepEquals(final Object expected, final Object actual, final String path) throws Exception {
        if (expected == null || actual == null) {
            // If either value is null, both must be.
            assertSame(expected, actual, path);
        } else if (expected instanceof byte[]) {
            assertArrayEquals((byte[]) expected, (byte[]) actual, path);
        } else if (expected instanceof Collection) {
            // Guava immutable collections must come back as ImmutableSet for sets or ImmutableList
            // otherwise; other collections only need equal elements.
            if (expected instanceof ImmutableCollection) {
                assertTrue((expected instanceof Set ? ImmutableSet.class : ImmutableList.class).isInstance(actual), path);
            }
            // Both sides are copied to lists and compared by position, so for sets this relies on
            // both iterating in the same order.
            final List<?> expectedElements = new ArrayList<>((Collection<?>) expected);
            final List<?> actualElements = new ArrayList<>((Collection<?>) actual);
            assertEquals(expectedElements.size(), actualElements.size(), path);
            for (int i = 0; i < expectedElements.size(); i++) {
                assertDeepEquals(expectedElements.get(i), actualElements.get(i), path + "[" + i + "]");
            }
        } else if (expected instanceof Map) {
            // Keys must match exactly, and values are compared deeply key by key.
            assertEquals(((Map<?, ?>) expected).keySet(), ((Map<?, ?>) actual).keySet(), path);
            for (final Map.Entry<?, ?> entry : ((Map<?, ?>) expected).entrySet()) {
                assertDeepEquals(entry.getValue(), ((Map<?, ?>) actual).get(entry.getKey()), path + "." + entry.getKey());
            }
        } else if (expected instanceof AtomicLong || expected instanceof AtomicReference) {
            // Atomic types do not override equals, so their string forms are compared.
            assertEquals(expected.toString(), actual.toString(), path);
        } else if (expected.getClass().getName().startsWith("java.") || expected instanceof Enum
                || expected instanceof ImmutableIntArray) {
            // JDK classes, enums and ImmutableIntArray are compared with equals.
            assertEquals(expected, actual, path);
        } else {
            // Any other object must come back as the same class, and then every field that sample
            // filled is compared.
            assertEquals(expected.getClass(), actual.getClass(), path);
            for (Class<?> c = expected.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (final Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !Modifier.isTransient(field.getModifiers())) {
                        field.setAccessible(true);
                        assertDeepEquals(field.get(expected), field.get(actual), path + "." + field.getName());
                    }
                }
            }
        }
    }
}
