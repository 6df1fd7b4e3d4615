package result;

/**
 * The outcome of an operation.
 */
public final class Result {

    private Result() {
    }

    /**
     * Success or failure, sent over the wire as its code.
     */
    public enum Status {
        SUCCESS(0),
        FAILURE(1);

        private final int code;

        Status(final int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static Status fromCode(final int code) {
            for (final Status status : values()) {
                if (status.code == code) {
                    return status;
                }
            }
            throw new IllegalArgumentException("Unknown status code " + code);
        }
    }
}
