/*
 * Pairs a LicenseCheckInfo with the LicenseCheckContext it is checked in. Both are fixed at
 * construction and the getters return the same references, so a handler reads the facts and the
 * context from one object.
 */
package app.license;

import request.Request;

import annotation.NotNull;

import licensecheck.LicenseCheckContext;

public class LicenseCheckRequest implements Request {

    @NotNull
    private final LicenseCheckInfo info;

    @NotNull
    private final LicenseCheckContext context;

    public LicenseCheckRequest(@NotNull final LicenseCheckInfo info, @NotNull final LicenseCheckContext context) {
        this.info = info;
        this.context = context;
    }

    @NotNull
    @Override
    public String getName() {
        return "LicenseCheckRequest";
    }

    @NotNull
    public LicenseCheckInfo getInfo() {
        return info;
    }

    @NotNull
    public LicenseCheckContext getContext() {
        return context;
    }
}
