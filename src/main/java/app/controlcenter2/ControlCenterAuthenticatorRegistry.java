/*
 * Contract for a registry of Control Center authenticators keyed by extension id: they are added,
 * removed by id, read back as a map or list, and checked for presence.
 */
package app.controlcenter2;

import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterAuthenticator;

import annotation.NotNull;

import java.util.List;
import java.util.Map;

public interface ControlCenterAuthenticatorRegistry
{

    void addAuthenticator(final @NotNull ControlCenterAuthenticator authenticator);

    void removeAuthenticator(final @NotNull String extensionId);

    @NotNull Map<@NotNull String, @NotNull ControlCenterAuthenticator> getAuthenticators();

    @NotNull List<@NotNull ControlCenterAuthenticator> getAuthenticatorList();

    boolean hasAuthenticators();
}
