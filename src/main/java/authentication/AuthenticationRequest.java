package authentication;

import annotation.NotNull;

import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterAuthenticatorInput;

/**
 * The credentials of one Control Center login, as the extension authenticators receive them.
 */
public record AuthenticationRequest(@NotNull String username, @NotNull String password)
        implements ControlCenterAuthenticatorInput {
}
