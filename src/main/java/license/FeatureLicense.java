/*
 * Holds a licence that grants features and capacity limits: the shared LicenseBase fields plus a
 * licence key, a multi-node switch, four counts and a set of feature ids. Instances come from the
 * nested builder, whose build method always sets the type to CPU_LIMITED. FeatureManager routes
 * that type to its applyFeatures, where a key equal to the Enterprise label enables every feature
 * and any other key enables only the features whose Feature ids appear in the set. getEdition
 * applies the same key test to report the edition label.
 */
package license;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import annotation.NotNull2;
import annotation.Nullable2;
import licensing.LicenseType;

import java.io.Serializable;
import java.util.Set;

/**
 * Represents an in-memory representation of a feature license.
 */
public class FeatureLicense extends LicenseBase {

    /**
     * Capacity values are copied from the builder without range checks, so a negative or zero
     * count is stored as given; values never set arrive as false and 0.
     */
    private final boolean multiNode;
    private final int cores;
    private final int maxNodes;
    private final int maxClients;
    private final int maxConnections;

    /**
     * Compared with the Enterprise label in getEdition and in FeatureManager.applyFeatures; any
     * other value makes the licence a per-feature one.
     */
    @NotNull2
    private final String licenseKey;

    /**
     * Feature ids as strings, matched exactly against Feature.getId values; strings that match no
     * Feature are kept but enable nothing in FeatureManager.
     */
    @NotNull2
    private final ImmutableSet<String> features;

    /**
     * Private, so instances come from FeatureLicenseBuilder.build; unlike ExtensionLicense it
     * takes the type as a parameter, though the builder always passes CPU_LIMITED.
     */
    private FeatureLicense(@NotNull2
                           final String name,
                           @NotNull2
                           final java.time.LocalDateTime issuedAt,
                           @NotNull2
                           final String description,
                           @NotNull2
                           final String owner,
                           @NotNull2
                           final String ownerUnit,
                           @NotNull2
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
                           final LicenseType type,
                           @NotNull2
                           final String licenseKey,
                           final boolean multiNode,
                           final int cores,
                           final int maxNodes,
                           final int maxClients,
                           final int maxConnections,
                           @NotNull2
                           final ImmutableSet<String> features) {
        // The shared fields go to LicenseBase, whose equals and hashCode use only them, so the
        // key, counts and features here take no part in equality.
        super(name, issuedAt, description, owner, ownerUnit, ownerEmail, company, vendor, contactEmail, website, validFrom,
                validUntil, type);
        this.licenseKey = licenseKey;
        this.multiNode = multiNode;
        this.cores = cores;
        this.maxNodes = maxNodes;
        this.maxClients = maxClients;
        this.maxConnections = maxConnections;
        this.features = features;
    }

    @NotNull2
    public String getLicenseKey() {
        return licenseKey;
    }

    public boolean getMultiNode() {
        return multiNode;
    }

    public int getCores() {
        return cores;
    }

    public int getMaxClients() {
        return maxClients;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    @NotNull2
    public Set<String> getFeatures() {
        // Returns the stored ImmutableSet, so callers cannot change the licence's features through
        // it.
        return features;
    }

    public int getMaxNodes() {
        return maxNodes;
    }

    /**
     * @return the label of the edition: Enterprise for the key that FeatureManager reads as it,
     * Professional for a licence that names its features one by one.
     */
    @NotNull2
    public String getEdition() {
        // Exact, case-sensitive match: a key of "Enterprise" gives "Enterprise", while
        // "enterprise" or "ENTERPRISE-1" gives "Professional".
        return Edition.ENTERPRISE.getLabel().equals(licenseKey) ? Edition.ENTERPRISE.getLabel() : Edition.PROFESSIONAL.getLabel();
    }

    /**
     * A feature licence carries no mark of an evaluation, so none is one.
     */
    public boolean isEvaluation() {
        return false;
    }


    /**
     * The fourteen object-valued fields must be set before build, while the five primitive values
     * are optional and default to false or 0. Values survive a build, so one builder can produce
     * several licences.
     */
    public static final class FeatureLicenseBuilder implements Serializable {

        /**
         * Each object-valued field starts null and is checked by build; a null passed to a setter
         * is stored and only rejected there.
         */
        @Nullable2
        private String name = null;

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
        private String licenseKey;

        /**
         * Left unset, build creates a licence with multiNode false.
         */
        private boolean multiNode;

        /**
         * Unset counts are 0 in the licence, since build never checks them.
         */
        private int cores;
        private int maxNodes;
        private int maxClients;
        private int maxConnections;

        @Nullable2
        private ImmutableSet<String> features;

        /**
         * Setters store the value and return this, so they can be chained in any order before
         * build.
         */
        @NotNull2
        public FeatureLicenseBuilder setName(@NotNull2
                                             final String name) {
            this.name = name;
            return this;
        }

        @NotNull2
        public FeatureLicenseBuilder setIssuedAt(@NotNull2
                                                 final java.time.LocalDateTime issuedAt) {
            this.issuedAt = issuedAt;
            return this;
        }

        @NotNull2
        public FeatureLicenseBuilder setDescription(@NotNull2
                                                    final String description) {
            this.description = description;
            return this;
        }

        @NotNull2
        public FeatureLicenseBuilder setOwner(@NotNull2
                                              final String owner) {
            this.owner = owner;
            return this;
        }

        @NotNull2
        public FeatureLicenseBuilder setOwnerUnit(@NotNull2
                                                  final String ownerUnit) {
            this.ownerUnit = ownerUnit;
            return this;
        }

        @NotNull2
        public FeatureLicenseBuilder setOwnerEmail(@NotNull2
                                                   final String ownerEmail) {
            this.ownerEmail = ownerEmail;
            return this;
        }

        @NotNull2
        public FeatureLicenseBuilder setCompany(@NotNull2
                                                final String company) {
            this.company = company;
            return this;
        }

        @NotNull2
        public FeatureLicenseBuilder setVendor(@NotNull2
                                               final String vendor) {
            this.vendor = vendor;
            return this;
        }

        @NotNull2
        public FeatureLicenseBuilder setContactEmail(@NotNull2
                                                     final String contactEmail) {
            this.contactEmail = contactEmail;
            return this;
        }

        @NotNull2
        public FeatureLicenseBuilder setWebsite(@NotNull2
                                                final String website) {
            this.website = website;
            return this;
        }

        @NotNull2
        public FeatureLicenseBuilder setValidFrom(@NotNull2
                                                  final java.time.LocalDateTime validFrom) {
            this.validFrom = validFrom;
            return this;
        }

        @NotNull2
        public FeatureLicenseBuilder setValidUntil(@NotNull2
                                                   final java.time.LocalDateTime validUntil) {
            this.validUntil = validUntil;
            return this;
        }

        @NotNull2
        public FeatureLicenseBuilder setLicenseKey(@NotNull2
                                                   final String licenseKey) {
            this.licenseKey = licenseKey;
            return this;
        }

        /**
         * Primitive setters cannot receive null, which is why build has no check for these five
         * values.
         */
        @NotNull2
        public FeatureLicenseBuilder setMultiNode(final boolean multiNode) {
            this.multiNode = multiNode;
            return this;
        }

        @NotNull2
        public FeatureLicenseBuilder setCores(final int cores) {
            this.cores = cores;
            return this;
        }

        @NotNull2
        public FeatureLicenseBuilder setMaxNodes(final int maxNodes) {
            this.maxNodes = maxNodes;
            return this;
        }

        @NotNull2
        public FeatureLicenseBuilder setMaxClients(final int maxClients) {
            this.maxClients = maxClients;
            return this;
        }

        @NotNull2
        public FeatureLicenseBuilder setMaxConnections(final int maxConnections) {
            this.maxConnections = maxConnections;
            return this;
        }

        @NotNull2
        public FeatureLicenseBuilder setFeatures(@NotNull2
                                                 final ImmutableSet<String> features) {
            this.features = features;
            return this;
        }

        /**
         * Stops at the first of the fourteen checked values that is null and throws a
         * NullPointerException carrying the shared message, which does not name the field.
         */
        public FeatureLicense build() {
            Preconditions.checkNotNull(name, "information incomplete");
            Preconditions.checkNotNull(issuedAt, "information incomplete");
            Preconditions.checkNotNull(description, "information incomplete");
            Preconditions.checkNotNull(owner, "information incomplete");
            Preconditions.checkNotNull(ownerUnit, "information incomplete");
            Preconditions.checkNotNull(ownerEmail, "information incomplete");
            Preconditions.checkNotNull(company, "information incomplete");
            Preconditions.checkNotNull(vendor, "information incomplete");
            Preconditions.checkNotNull(contactEmail, "information incomplete");
            Preconditions.checkNotNull(website, "information incomplete");
            Preconditions.checkNotNull(validFrom, "information incomplete");
            Preconditions.checkNotNull(validUntil, "information incomplete");
            // The key is checked like the rest, so a licence from this builder always has a key
            // for getEdition and FeatureManager to compare.
            Preconditions.checkNotNull(licenseKey, "information incomplete");
            Preconditions.checkNotNull(features, "information incomplete");
            // Fixes the type to LicenseType.CPU_LIMITED, the case in
            // FeatureManager.onLicenseChanged that calls asFeature, so a licence built here is
            // applied per feature or as Enterprise.
            return new FeatureLicense(name, issuedAt, description, owner, ownerUnit, ownerEmail,
                    company, vendor, contactEmail, website, validFrom, validUntil, LicenseType.CPU_LIMITED,
                    licenseKey, multiNode, cores, maxNodes, maxClients, maxConnections, features);
        }
    }
}
