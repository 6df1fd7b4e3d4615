/*
 * Stand-in for the extension SDK type of this name (the vendor's SDK artifact is not used).
 */
package com.hivemq.extension.sdk.api.services.controlcenter.parameter;

/**
 * The login a {@code ControlCenterAuthenticator} is asked to check.
 */
public interface ControlCenterAuthenticatorInput {

    String username();

    String password();
}
