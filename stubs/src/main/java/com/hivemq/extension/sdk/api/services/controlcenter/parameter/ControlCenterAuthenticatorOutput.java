/*
 * Stand-in for the extension SDK type of this name (the vendor's SDK artifact is not used).
 */
package com.hivemq.extension.sdk.api.services.controlcenter.parameter;

/**
 * Where a {@code ControlCenterAuthenticator} leaves its decision on a login.
 */
public interface ControlCenterAuthenticatorOutput {
}
