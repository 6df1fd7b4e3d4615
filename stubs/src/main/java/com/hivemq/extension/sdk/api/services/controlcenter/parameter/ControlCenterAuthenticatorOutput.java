/*
 * Stand-in for the extension SDK type of this name (the vendor's SDK artifact is not used).
 */
package com.hivemq.extension.sdk.api.services.controlcenter.parameter;

/**
 * Where a {@code ControlCenterAuthenticator} leaves its decision on a login.
 */
public interface ControlCenterAuthenticatorOutput {

    /** The user logs in. */
    void succeed();

    /** The user is refused. */
    void failAuthentication();

    /** The next authenticator decides, and after the last the node's own users. */
    void continueAuthentication();

    /** The user who logs in holds the permission with this id. */
    void addPermission(String permissionId);
}
