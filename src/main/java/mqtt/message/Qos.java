/*
 * Maps each quality of service level to its protocol number and back.
 */
package mqtt.message;

/**
 * The MQTT quality of service levels.
 */
public enum Qos {
    AT_MOST_ONCE(0),
    AT_LEAST_ONCE(1),
    EXACTLY_ONCE(2);

    private final int value;

    Qos(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Searches the three constants in turn; any other number, such as 3, throws instead of
     * returning null.
     */
    public static Qos fromValue(final int value) {
        for (final Qos qos : values()) {
            if (qos.value == value) {
                return qos;
            }
        }
        throw new IllegalArgumentException("Unknown QoS " + value);
    }
}
