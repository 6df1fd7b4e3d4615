/*
 * Carries the parts of one DISCONNECT packet in final fields, set once by the constructor and only
 * read afterwards through getters.
 */
package disconnect;

import annotation.NotNull;
import annotation.Nullable;

import mqtt.message.MqttMessage;

import properties.UserPropertiesSource;

import reason.ReasonCodeMapper;

/**
 * The DISCONNECT packet of MQTT: its reason code, its reason string and its user properties.
 */
public class DisconnectEventSource implements MqttMessage {

    private final @NotNull ReasonCodeMapper reasonCode;
    /**
     * May be null, so callers of getReason must check it before use.
     */
    private final @Nullable String reason;
    private final @NotNull UserPropertiesSource userPropertiesSource;

    /**
     * Stores the arguments as given, without copying them and without null checks.
     */
    public DisconnectEventSource(@NotNull final ReasonCodeMapper reasonCode, @Nullable final String reason,
                                 @NotNull final UserPropertiesSource userPropertiesSource) {
        this.reasonCode = reasonCode;
        this.reason = reason;
        this.userPropertiesSource = userPropertiesSource;
    }

    public @NotNull ReasonCodeMapper getReasonCode() {
        return reasonCode;
    }

    public @Nullable String getReason() {
        return reason;
    }

    public @NotNull UserPropertiesSource getUserPropertiesSource() {
        return userPropertiesSource;
    }
}
