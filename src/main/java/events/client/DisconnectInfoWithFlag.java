/*
 * Immutable holder for a disconnect's reason code, reason string and user properties plus one
 * boolean flag. The three values may be null.
 */
package events.client;

import annotation.Nullable2;

import com.hivemq.extension.sdk.api.packets.general.DisconnectedReasonCode;
import com.hivemq.extension.sdk.api.packets.general.UserProperties;

public class DisconnectInfoWithFlag {

    private final @Nullable2
    DisconnectedReasonCode reasonCode;
    private final @Nullable2
    String reason;
    private final @Nullable2
    UserProperties userProperties;
    private final boolean flag;

    /**
     * Values are stored as given, without checks.
     */
    public DisconnectInfoWithFlag(
            @Nullable2 DisconnectedReasonCode reasonCode,
            @Nullable2 String reason,
            @Nullable2 UserProperties userProperties,
            final boolean flag) {
        this.reasonCode = reasonCode;
        this.reason = reason;
        this.userProperties = userProperties;
        this.flag = flag;
    }

    public @Nullable2
    DisconnectedReasonCode getReasonCode() {
        return reasonCode;
    }

    public @Nullable2
    String getReason() {
        return reason;
    }

    public @Nullable2
    UserProperties getUserProperties() {
        return userProperties;
    }

    public boolean isFlag() {
        return flag;
    }

}
