/*
 * Holds an extension licence: the shared fields kept by LicenseBase plus a licence key and a set
 * of feature strings, with the type fixed to EXTENSION. Instances are made through the nested
 * builder, since the constructor is private. The builder gathers each value through chained
 * setters, and build refuses to create a licence until all fourteen values are set, throwing a
 * NullPointerException otherwise. The finished object has only final fields and no setters, so it
 * does not change after construction.
 */
package license;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import annotation.NotNull2;
import annotation.Nullable2;
import licensing.LicenseType;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.Set;

/**
 * An extension license represents permissions related to running extensions.
 */
public class ExtensionLicense extends LicenseBase {

    @NotNull2
    private final String licenseKey;

    /**
     * Kept as a Guava ImmutableSet, so the Set handed out by getFeatures rejects add and remove
     * with an exception and callers cannot alter the licence's features.
     */
    @NotNull2
    private final ImmutableSet<String> features;

    /**
     * Private, so outside this class instances come from ExtensionLicenseBuilder.build; it does no
     * checks of its own and relies on build having rejected null values.
     */
    private ExtensionLicense(@NotNull2
                             final String licenseKey,
                             @NotNull2
                             final String name,
                             @NotNull2
                             final LocalDateTime issuedAt,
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
                             final LocalDateTime validFrom,
                             @NotNull2
                             final LocalDateTime validUntil,
                             @NotNull2
                             final ImmutableSet<String> features) {
        // Passes the shared fields up and fixes the type to LicenseType.EXTENSION, which no caller
        // can choose.
        super(name, issuedAt, description, owner, ownerUnit, ownerEmail, company, vendor, contactEmail, website, validFrom, validUntil,
                LicenseType.EXTENSION);
        this.licenseKey = licenseKey;
        this.features = features;
    }

    @NotNull2
    public Set<String> getFeatures() {
        return features;
    }

    @NotNull2
    public String getLicenseKey() {
        return licenseKey;
    }

    /**
     * Its fields are plain and unsynchronised, so one builder should be filled from one thread. It
     * keeps its values after build, so the same builder can produce several licences or be changed
     * between builds.
     */
    public static class ExtensionLicenseBuilder implements Serializable {

        /**
         * Each field stays null until its setter is called; build checks every one of them,
         * including the owner fields that the licence itself allows to be null.
         */
        @Nullable2
        private String name = null;

        @Nullable2
        private String licenseKey = null;

        @Nullable2
        private java.time.LocalDateTime issuedAt;

        @Nullable2
        private String description;

        @Nullable2
        private String owner;

        @Nullable2
        private String ownerUnit;

        @Nullable2
        private String ownerEmail;

        @Nullable2
        private String company;

        @Nullable2
        private String vendor;

        @Nullable2
        private String contactEmail;

        @Nullable2
        private String website;

        @Nullable2
        private java.time.LocalDateTime validFrom;

        @Nullable2
        private java.time.LocalDateTime validUntil;

        @Nullable2
        private ImmutableSet<String> features;

        /**
         * Every setter stores its argument as given and returns this, so calls chain in any order;
         * a null passed here is only caught later by build.
         */
        @NotNull2
        public ExtensionLicenseBuilder setName(@NotNull2
                                               final String name) {
            this.name = name;
            return this;
        }

        @NotNull2
        public ExtensionLicenseBuilder setIssuedAt(@NotNull2
                                                   final java.time.LocalDateTime issuedAt) {
            this.issuedAt = issuedAt;
            return this;
        }

        /**
         * The set is stored by reference; because it is an ImmutableSet the caller cannot change
         * it afterwards, so the licence keeps the same contents.
         */
        @NotNull2
        public ExtensionLicense.ExtensionLicenseBuilder setFeatures(@NotNull2
                                                                    final ImmutableSet<String> features) {
            this.features = features;
            return this;
        }

        @NotNull2
        public ExtensionLicenseBuilder setLicenseKey(@NotNull2
                                                     final String licenseKey) {
            this.licenseKey = licenseKey;
            return this;
        }

        @NotNull2
        public ExtensionLicenseBuilder setValidFrom(@NotNull2
                                                    final java.time.LocalDateTime validFrom) {
            this.validFrom = validFrom;
            return this;
        }

        @NotNull2
        public ExtensionLicenseBuilder setDescription(@NotNull2
                                                      final String description) {
            this.description = description;
            return this;
        }

        @NotNull2
        public ExtensionLicenseBuilder setValidUntil(@NotNull2
                                                     final java.time.LocalDateTime validUntil) {
            this.validUntil = validUntil;
            return this;
        }

        @NotNull2
        public ExtensionLicenseBuilder setOwner(@NotNull2
                                                final String owner) {
            this.owner = owner;
            return this;
        }

        @NotNull2
        public ExtensionLicenseBuilder setOwnerUnit(@NotNull2
                                                    final String ownerUnit) {
            this.ownerUnit = ownerUnit;
            return this;
        }

        @NotNull2
        public ExtensionLicenseBuilder setOwnerEmail(@NotNull2
                                                     final String ownerEmail) {
            this.ownerEmail = ownerEmail;
            return this;
        }

        @NotNull2
        public ExtensionLicenseBuilder setCompany(@NotNull2
                                                  final String company) {
            this.company = company;
            return this;
        }

        @NotNull2
        public ExtensionLicenseBuilder setVendor(@NotNull2
                                                 final String vendor) {
            this.vendor = vendor;
            return this;
        }

        @NotNull2
        public ExtensionLicenseBuilder setContactEmail(@NotNull2
                                                       final String contactEmail) {
            this.contactEmail = contactEmail;
            return this;
        }

        @NotNull2
        public ExtensionLicenseBuilder setWebsite(@NotNull2
                                                  final String website) {
            this.website = website;
            return this;
        }

        /**
         * Checks the fourteen values in the order listed, stopping at the first null; each check
         * throws a NullPointerException with the same message, so the message alone does not tell
         * which value was missing.
         */
        public ExtensionLicense build() {
            Preconditions.checkNotNull(name, "information incomplete");
            Preconditions.checkNotNull(licenseKey, "information incomplete");
            Preconditions.checkNotNull(issuedAt, "information incomplete");
            Preconditions.checkNotNull(description, "information incomplete");
            // Owner, unit and email are required here even though the licence fields and the
            // constructor accept null, so a licence without them cannot be built this way.
            Preconditions.checkNotNull(owner, "information incomplete");
            Preconditions.checkNotNull(ownerUnit, "information incomplete");
            Preconditions.checkNotNull(ownerEmail, "information incomplete");
            Preconditions.checkNotNull(company, "information incomplete");
            Preconditions.checkNotNull(vendor, "information incomplete");
            Preconditions.checkNotNull(contactEmail, "information incomplete");
            Preconditions.checkNotNull(website, "information incomplete");
            Preconditions.checkNotNull(validFrom, "information incomplete");
            Preconditions.checkNotNull(validUntil, "information incomplete");
            Preconditions.checkNotNull(features, "information incomplete");
            // Each call creates a new licence from the current values; nothing is reset, so a
            // second call without changes yields an equal but distinct object.
            return new ExtensionLicense(name, licenseKey, issuedAt, description, owner, ownerUnit, ownerEmail,
                    company, vendor, contactEmail, website, validFrom, validUntil, features);
        }
    }
}
