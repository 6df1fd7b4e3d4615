/*
 * Lists the reasons a message can be dropped, split by name into non-shared types (counted per
 * client) and types whose names start with SHARED (counted per group). Shared and non-shared
 * constants reuse the same display text, so each lookup by description searches only one group.
 * For example, "Internal Error" maps to INTERNAL_ERROR through fromDescription and to
 * SHARED_INTERNAL_ERROR through fromSharedDescription.
 */
package app.brabevex;

import annotation.NotNull2;
import annotation.Nullable2;

import java.util.Arrays;
import java.util.Comparator;

public enum DroppedMessageType implements Comparator<DroppedMessageType>  {
    CLIENT_MESSAGE_QUEUE_FULL("Client Message Queue Full"),
    QOS_0_MEMORY_EXCEEDED("QoS 0 Memory Exceeded"),
    QOS_0_CHANNEL_NOT_WRITABLE("QoS 0 Channel Not Writable"),
    MAX_PACKET_SIZE_EXCEEDED("Maximum Packet Size Exceeded"),
    EXTENSION_PREVENTED("Extension Prevented"),
    INTERNAL_ERROR("Internal Error"),
    SHARED_CLIENT_MESSAGE_QUEUE_FULL("Client Message Queue Full"),
    SHARED_QOS_0_MEMORY_EXCEEDED("QoS 0 Memory Exceeded"),
    SHARED_INTERNAL_ERROR("Internal Error");

    @NotNull2
    final String description;

    DroppedMessageType(final @NotNull2 String description) {
        this.description = description;
    }

    public @NotNull2 String getDescription() {
        return description;
    }

    public static @Nullable2 DroppedMessageType fromDescription(final @NotNull2 String description) {
        // Returns the first match in declaration order, or null when no non-shared description is
        // equal; matching is exact and case-sensitive.
        for (final DroppedMessageType type : nonSharedValues()) {
            if (type.getDescription().equals(description)) {
                return type;
            }
        }
        return null;
    }

    public static @Nullable2 DroppedMessageType fromSharedDescription(final @NotNull2 String description) {
        for (final DroppedMessageType type : sharedValues()) {
            if (type.getDescription().equals(description)) {
                return type;
            }
        }
        return null;
    }

    /**
     * A new array is built on each call, so callers may change it. Sorting by ordinal keeps
     * declaration order.
     */
    public static @NotNull2 DroppedMessageType[] nonSharedValues() {
        return Arrays.stream(values())
                .filter(type -> !type.name().startsWith("SHARED"))
                .sorted(Comparator.comparingInt(Enum::ordinal))
                .toArray(DroppedMessageType[]::new);
    }

    public static @NotNull2 DroppedMessageType[] sharedValues() {
        return Arrays.stream(values())
                .filter(type -> type.name().startsWith("SHARED"))
                .sorted(Comparator.comparingInt(Enum::ordinal))
                .toArray(DroppedMessageType[]::new);
    }

    /**
     * Orders constants by declaration position, using only the two arguments and never the
     * instance this is called on.
     */
    @Override
    public int compare(DroppedMessageType first, DroppedMessageType second) {
        return Integer.compare(first.ordinal(), second.ordinal());
    }
}
