/*
 * Maps a license base and connection stats onto a LicenseCheckInfo, choosing the LicenseType from
 * the base's type. Trial yields only the type and the count. Connection-limited licenses become
 * CLUSTER when multi-node and SINGLE otherwise, with the license name as the key. CPU-limited
 * licenses also carry two figures read from the feature license.
 */
package app.license;

import annotation.NotNull;

import stats.ConnectionStats;

import license.FeatureLicense;

import license.LicenseBase;

public class LicenseCheckInfoFactory {

    @NotNull
    public static LicenseCheckInfo createLicenseCheckInfo(@NotNull final LicenseBase licenseBase, @NotNull final ConnectionStats connectionStats) {
        // The connections this node holds now, as the stats count them, go into every kind of info.
        final int connectionCount = connectionStats.getConnectionLimit();

        switch (licenseBase.getType()) {
            case TRIAL:
                return new LicenseCheckInfo(LicenseType.TRIAL, connectionCount);
            case CONNECTION_LIMITED:
                // Example: a connection-limited base whose standard view reports multi-node gives
                // CLUSTER; the same base with isMultiNode false falls through to SINGLE.
                if (licenseBase.asStandard().isMultiNode()) {
                    return new LicenseCheckInfo(LicenseType.CLUSTER, connectionCount, licenseBase.getName());
                }
                return new LicenseCheckInfo(LicenseType.SINGLE, connectionCount, licenseBase.getName());
            case CPU_LIMITED:
                final FeatureLicense featureLicense = licenseBase.asFeature();
                return new LicenseCheckInfo(LicenseType.CPU, connectionCount, licenseBase.getName(), featureLicense.getMaxClients(), featureLicense.getMaxConnections());
            // Any other type is rejected with IllegalArgumentException instead of producing an
            // info.
            default:
                throw new IllegalArgumentException("Unknown type");
        }
    }
}
