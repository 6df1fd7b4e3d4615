package reason;

/**
 * The reason codes of an MQTT 5 DISCONNECT that the node sends.
 */
public enum ReasonCodeMapper {
    NORMAL_DISCONNECTION(0x00),
    SESSION_TAKEN_OVER(0x8E),
    ADMINISTRATIVE_ACTION(0x98);

    private final int code;

    ReasonCodeMapper(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
