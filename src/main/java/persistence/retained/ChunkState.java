package persistence.retained;

/**
 * Whether a chunk is still being written, sent over the wire as its code.
 */
public enum ChunkState {
    IN_PROGRESS(0),
    COMPLETE(1);

    private final int code;

    ChunkState(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static ChunkState fromCode(final int code) {
        for (final ChunkState state : values()) {
            if (state.code == code) {
                return state;
            }
        }
        throw new IllegalArgumentException("Unknown chunk state code " + code);
    }
}
