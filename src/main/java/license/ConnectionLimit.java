/*
 * Holds the terms of a connection-limited or trial licence on top of the common fields kept by
 * LicenseBase: a connection limit with its warning threshold, flags, a version and an end of
 * support. Every value is set once in the constructor and only read after.
 */
package license;

import annotation.NotNull2;
import annotation.Nullable2;
import licensing.LicenseType;

import java.time.LocalDateTime;

/**
 * A licence that limits the number of connections: the trial licence and the connection-limited
 * licence.
 */
public class ConnectionLimit extends LicenseBase {

    /**
     * Pins the serialization version id, so serialized instances are not rejected because of a
     * mismatch in a computed id.
     */
    private static final long serialVersionUID = 1L;

    private final boolean multiNode;
    private final boolean support;
    /**
     * 0 means no warning below the limit.
     */
    private final int warningLimit;
    /**
     * 0 or less means no limit.
     */
    private final int limit;
    private final long version;
    @NotNull2
    private final LocalDateTime expiration;

    /**
     * The constructor is package-private, so only code in the license package creates instances.
     * The common fields go to LicenseBase, and the connection terms stay here.
     */
    ConnectionLimit(@NotNull2 final String name,
                    @NotNull2 final LocalDateTime issuedAt,
                    @NotNull2 final String description,
                    @Nullable2 final String owner,
                    @Nullable2 final String ownerUnit,
                    @Nullable2 final String ownerEmail,
                    @NotNull2 final String company,
                    @NotNull2 final String vendor,
                    @NotNull2 final String contactEmail,
                    @NotNull2 final String website,
                    @NotNull2 final LocalDateTime validFrom,
                    @NotNull2 final LocalDateTime validUntil,
                    @NotNull2 final LicenseType type,
                    final boolean multiNode,
                    final boolean support,
                    final int warningLimit,
                    final int limit,
                    final long version,
                    @NotNull2 final LocalDateTime expiration) {
        super(name, issuedAt, description, owner, ownerUnit, ownerEmail, company, vendor, contactEmail, website, validFrom,
                validUntil, type);
        this.multiNode = multiNode;
        this.support = support;
        this.warningLimit = warningLimit;
        this.limit = limit;
        this.version = version;
        this.expiration = expiration;
    }

    public boolean isMultiNode() {
        return multiNode;
    }

    public int getWarningLimit() {
        return warningLimit;
    }

    /**
     * A limit of 0 or less means unlimited, so a check must test for a positive limit before
     * comparing. For example, with a limit of 0 and 5 connections, the licence is not over its
     * limit.
     */
    public int getLimit() {
        return limit;
    }

    /**
     * The end of support.
     */
    @NotNull2
    public LocalDateTime getExpiration() {
        // This value is separate from the validUntil given to the base class, so the end of
        // support can differ from the end of validity.
        return expiration;
    }
}
