/*
 * Carries one extension message to send: the target extension id, the SDK message options and the
 * raw payload bytes. All three are fixed at construction and handed back unchanged by the getters.
 */
package app.extension;

import request.Request;

import annotation.NotNull;

import com.hivemq.extension.sdk.api.services.cluster.messaging.parameter.ExtensionMessageOptions;

public class ExtensionMessagingSendRequest implements Request {

    private final @NotNull String extensionId;
    private final @NotNull ExtensionMessageOptions options;
    /**
     * The array reference is stored as given, so later writes to the caller's array show through
     * getPayload.
     */
    private final @NotNull byte[] payload;

    public ExtensionMessagingSendRequest(
            final @NotNull String extensionId,
            final @NotNull ExtensionMessageOptions options,
            final @NotNull byte[] payload) {
        this.extensionId = extensionId;
        this.options = options;
        this.payload = payload;
    }

    @Override
    public @NotNull String getName() {
        return "ExtensionMessagingSendRequest";
    }

    public @NotNull String getExtensionId() {
        return extensionId;
    }

    public @NotNull ExtensionMessageOptions getOptions() {
        return options;
    }

    public @NotNull byte[] getPayload() {
        return payload;
    }
}
