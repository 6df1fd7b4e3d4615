package licensecheck;

/**
 * When a licence is checked, sent over the wire as its value.
 */
public enum LicenseCheckContext {
    STARTUP(0),
    JOIN(1);

    private final int value;

    LicenseCheckContext(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static LicenseCheckContext fromValue(final int value) {
        for (final LicenseCheckContext context : values()) {
            if (context.value == value) {
                return context;
            }
        }
        throw new IllegalArgumentException("Unknown licence check context " + value);
    }
}
