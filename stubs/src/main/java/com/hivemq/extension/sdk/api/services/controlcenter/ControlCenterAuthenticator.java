/*
 * Stand-in for the extension SDK type of this name (the vendor's SDK artifact is not used).
 */
package com.hivemq.extension.sdk.api.services.controlcenter;

import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterAuthenticatorInput;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterAuthenticatorOutput;

/**
 * An extension's check of a Control Center login.
 */
public interface ControlCenterAuthenticator {

    void onLogin(ControlCenterAuthenticatorInput input, ControlCenterAuthenticatorOutput output);
}
