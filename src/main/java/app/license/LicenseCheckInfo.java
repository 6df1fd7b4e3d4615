/*
 * Immutable value holding what a license check needs: the license type, a connection limit and,
 * depending on the constructor used, a license key and two CPU figures. The three constructors
 * fill more or fewer fields, and any field a constructor does not take is left null. Callers of
 * getLicenseKey, getCpuLimit and getCpuRating must therefore handle null.
 */
package app.license;

import annotation.NotNull;

import annotation.Nullable;

public class LicenseCheckInfo {

    @NotNull
    private final LicenseType type;

    @Nullable
    private final String licenseKey;

    /**
     * A boxed Integer rather than int, so a caller that unboxes it would throw if null were ever
     * passed despite the annotation.
     */
    @NotNull
    private final Integer connectionLimit;

    @Nullable
    private final Integer cpuLimit;

    @Nullable
    private final Integer cpuRating;


    //Trial License
    public LicenseCheckInfo(@NotNull final LicenseType type, @NotNull final Integer connectionLimit) {
        this.type = type;
        this.connectionLimit = connectionLimit;
        this.licenseKey = null;
        this.cpuLimit = null;
        this.cpuRating = null;
    }

    //Single or Cluster License
    public LicenseCheckInfo(@NotNull final LicenseType type, @NotNull final Integer connectionLimit, @Nullable final String licenseKey) {
        this.type = type;
        this.connectionLimit = connectionLimit;
        this.licenseKey = licenseKey;
        this.cpuLimit = null;
        this.cpuRating = null;
    }

    /**
     * The only constructor that sets cpuLimit and cpuRating, and either may still be null here.
     */
    public LicenseCheckInfo(@NotNull final LicenseType type, @NotNull final Integer connectionLimit, @Nullable final String licenseKey, @Nullable final Integer cpuLimit, @Nullable final Integer cpuRating) {
        this.type = type;
        this.licenseKey = licenseKey;
        this.connectionLimit = connectionLimit;
        this.cpuLimit = cpuLimit;
        this.cpuRating = cpuRating;
    }

    @NotNull
    public LicenseType getType() {
        return type;
    }

    @Nullable
    public String getLicenseKey() {
        return licenseKey;
    }

    @NotNull
    public Integer getConnectionLimit() {
        return connectionLimit;
    }

    @Nullable
    public Integer getCpuLimit() {
        return cpuLimit;
    }

    @Nullable
    public Integer getCpuRating() {
        return cpuRating;
    }
}
