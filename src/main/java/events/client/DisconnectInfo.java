/*
 * Immutable holder for a disconnect's reason code, reason string and user properties, each of
 * which may be null.
 */
package events.client;

import annotation.Nullable2;

import com.hivemq.extension.sdk.api.packets.general.DisconnectedReasonCode;
import com.hivemq.extension.sdk.api.packets.general.UserProperties;

public class DisconnectInfo {

    private final @Nullable2 DisconnectedReasonCode reasonCode;
    private final @Nullable2 String reason;
    private final @Nullable2 UserProperties userProperties;

    /**
     * Stores the values as given; no null checks or copying are done.
     */
    public DisconnectInfo(@Nullable2 DisconnectedReasonCode reasonCode, @Nullable2 String reason, @Nullable2 UserProperties userProperties) {
        this.reasonCode = reasonCode;
        this.reason = reason;
        this.userProperties = userProperties;
    }

    public @Nullable2 DisconnectedReasonCode getReasonCode() {
        return reasonCode;
    }

    public @Nullable2 String getReason() {
        return reason;
    }

    public @Nullable2 UserProperties getUserProperties() {
        return userProperties;
    }

}
