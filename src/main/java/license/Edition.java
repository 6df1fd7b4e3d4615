/*
 * Lists the two editions with their display labels; FeatureLicense and FeatureManager compare a
 * licence key with the Enterprise label to pick an edition.
 */
package license;

import annotation.NotNull2;

/**
 * Enum with all available editions.
 */
public enum Edition {

    ENTERPRISE("Enterprise"),
    PROFESSIONAL("Professional");

    @NotNull2
    private final String label;

    Edition(@NotNull2
            final String label) {
        this.label = label;
    }

    @NotNull2
    public String getLabel() {
        return label;
    }

}
