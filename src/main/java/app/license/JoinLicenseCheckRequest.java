/*
 * Replicate request that carries one LicenseCheckInfo unchanged; getInfo returns the same instance
 * the constructor received.
 */
package app.license;

import annotation.NotNull;

import request.ReplicateRequest;

public class JoinLicenseCheckRequest implements ReplicateRequest {

    @NotNull
    private final LicenseCheckInfo info;

    public JoinLicenseCheckRequest(@NotNull final LicenseCheckInfo info) {
        this.info = info;
    }

    @NotNull
    @Override
    public String getName() {
        return "JoinLicenseCheckRequest";
    }

    @NotNull
    public LicenseCheckInfo getInfo() {
        return info;
    }
}
