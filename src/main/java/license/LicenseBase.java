/*
 * Holds the fields every licence shares, from name and issue time through owner, vendor and
 * validity range to the LicenseType, and is the Serializable parent of FeatureLicense,
 * ExtensionLicense and ConnectionLimit. Its constructor is package-private, so only classes in
 * this package can extend it, and all fields are final. equals and hashCode cover exactly these
 * shared fields. The as... methods let callers that have read getType narrow the object to the
 * matching subclass, failing fast when class and expectation disagree.
 */
package license;

import annotation.NotNull2;
import annotation.Nullable2;
import licensing.LicenseType;

import java.io.Serializable;

/**
 * Represents an in-memory representation of a license.
 */
public abstract class LicenseBase implements Serializable {

    /**
     * Public constant passed by TrialLicense into the ConnectionLimit constructor; nothing here
     * reads it.
     */
    public static final long VERSION = 23;

    /**
     * <b>DO NOT CHANGE THE serialVersionUID!!!</b>
     * <p>
     * This will cause a failure of the deserialization and
     * thus a failure of the license.
     */
    private static final long serialVersionUID = -6199529416905073822L;

    @NotNull2
    private final String name;

    @NotNull2
    private final java.time.LocalDateTime issuedAt;

    /**
     * Owner, unit and email are the shared fields marked nullable; equals and hashCode treat null
     * as a value of its own.
     */
    @Nullable2
    private final String owner;

    @Nullable2
    private final String ownerUnit;

    @Nullable2
    private final String ownerEmail;

    @NotNull2
    private final String company;

    @NotNull2
    private final String vendor;

    @NotNull2
    private final String contactEmail;

    @NotNull2
    private final String website;

    @NotNull2
    private final java.time.LocalDateTime validFrom;

    @NotNull2
    private final java.time.LocalDateTime validUntil;

    @NotNull2
    private final LicenseType type;

    @NotNull2
    private final String description;

    /**
     * Stores every argument as given; any null check has to happen in the caller, as the builders'
     * build methods do.
     */
    LicenseBase(@NotNull2
                final String name,
                @NotNull2
                final java.time.LocalDateTime issuedAt,
                @NotNull2
                final String description,
                @Nullable2
                final String owner,
                @Nullable2
                final String ownerUnit,
                @Nullable2
                final String ownerEmail,
                @NotNull2
                final String company,
                @NotNull2
                final String vendor,
                @NotNull2
                final String contactEmail,
                @NotNull2
                final String website,
                @NotNull2
                final java.time.LocalDateTime validFrom,
                @NotNull2
                final java.time.LocalDateTime validUntil,
                @NotNull2
                final LicenseType type) {
        this.name = name;
        this.issuedAt = issuedAt;
        this.description = description;
        this.owner = owner;
        this.ownerUnit = ownerUnit;
        this.ownerEmail = ownerEmail;
        this.company = company;
        this.vendor = vendor;
        this.contactEmail = contactEmail;
        this.website = website;
        this.validFrom = validFrom;
        this.validUntil = validUntil;
        this.type = type;
    }

    @NotNull2
    public String getName() {
        return name;
    }

    @NotNull2
    public java.time.LocalDateTime getIssuedAt() {
        return issuedAt;
    }

    @Nullable2
    public String getOwner() {
        return owner;
    }

    @Nullable2
    public String getOwnerUnit() {
        return ownerUnit;
    }

    @Nullable2
    public String getOwnerEmail() {
        return ownerEmail;
    }

    @NotNull2
    public String getCompany() {
        return company;
    }

    @NotNull2
    public String getVendor() {
        return vendor;
    }

    @NotNull2
    public String getContactEmail() {
        return contactEmail;
    }

    @NotNull2
    public String getWebsite() {
        return website;
    }

    @NotNull2
    public java.time.LocalDateTime getValidFrom() {
        return validFrom;
    }

    @NotNull2
    public java.time.LocalDateTime getValidUntil() {
        return validUntil;
    }

    /**
     * Read by FeatureManager.onLicenseChanged to choose which feature rules apply.
     */
    @NotNull2
    public LicenseType getType() {
        return type;
    }

    @NotNull2
    public String getDescription() {
        return description;
    }

    /**
     * Two licences are equal only when they are of the same concrete class and all thirteen shared
     * fields match; subclass fields such as keys, counts or feature sets are not compared.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        // Using getClass rather than instanceof keeps equals symmetric across subclasses: a
        // FeatureLicense never equals an ExtensionLicense, even with identical shared fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final LicenseBase that = (LicenseBase) o;

        // Each comparison is null-aware: both null counts as a match, one null as a mismatch.
        if (description != null ? !description.equals(that.description) : that.description != null) {
            return false;
        }
        if (name != null ? !name.equals(that.name) : that.name != null) {
            return false;
        }
        if (issuedAt != null ? !issuedAt.equals(that.issuedAt) : that.issuedAt != null) {
            return false;
        }
        if (owner != null ? !owner.equals(that.owner) : that.owner != null) {
            return false;
        }
        if (ownerUnit != null ? !ownerUnit.equals(that.ownerUnit) : that.ownerUnit != null) {
            return false;
        }
        if (ownerEmail != null ? !ownerEmail.equals(that.ownerEmail) : that.ownerEmail != null) {
            return false;
        }
        if (company != null ? !company.equals(that.company) : that.company != null) {
            return false;
        }
        if (vendor != null ? !vendor.equals(that.vendor) : that.vendor != null) {
            return false;
        }
        if (contactEmail != null ? !contactEmail.equals(that.contactEmail) : that.contactEmail != null) {
            return false;
        }
        if (website != null ? !website.equals(that.website) : that.website != null) {
            return false;
        }
        if (validFrom != null ? !validFrom.equals(that.validFrom) : that.validFrom != null) {
            return false;
        }
        if (validUntil != null ? !validUntil.equals(that.validUntil) : that.validUntil != null) {
            return false;
        }
        // Enum values are singletons, so == is enough for the type.
        return type == that.type;

    }

    /**
     * Folds the same thirteen fields as equals, so equal licences hash alike; null contributes 0.
     * Each step is result = 31 * result + h, so a description hash of 1 followed by a name hash of
     * 2 gives 31 * 1 + 2 = 33, and int overflow simply wraps.
     */
    @Override
    public int hashCode() {
        int result = description != null ? description.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (issuedAt != null ? issuedAt.hashCode() : 0);
        result = 31 * result + (owner != null ? owner.hashCode() : 0);
        result = 31 * result + (ownerUnit != null ? ownerUnit.hashCode() : 0);
        result = 31 * result + (ownerEmail != null ? ownerEmail.hashCode() : 0);
        result = 31 * result + (company != null ? company.hashCode() : 0);
        result = 31 * result + (vendor != null ? vendor.hashCode() : 0);
        result = 31 * result + (contactEmail != null ? contactEmail.hashCode() : 0);
        result = 31 * result + (website != null ? website.hashCode() : 0);
        result = 31 * result + (validFrom != null ? validFrom.hashCode() : 0);
        result = 31 * result + (validUntil != null ? validUntil.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    // Returns this license as the requested subtype, or throws if it is of another type.
    @NotNull2
    public ConnectionLimit asStandard() {
        // Uses instanceof, so subclasses of the target class also pass; callers such as
        // FeatureManager rely on the licence type matching the class, and get an
        // IllegalStateException when it does not.
        if (!(this instanceof ConnectionLimit)) {
            throw new IllegalStateException("wrong type");
        }
        return (ConnectionLimit) this;
    }

    @NotNull2
    public FeatureLicense asFeature() {
        if (!(this instanceof FeatureLicense)) {
            throw new IllegalStateException("wrong type");
        }
        return (FeatureLicense) this;
    }

    @NotNull2
    public ExtensionLicense asExtension() {
        if (!(this instanceof ExtensionLicense)) {
            throw new IllegalStateException("wrong type");
        }
        return (ExtensionLicense) this;
    }
}
