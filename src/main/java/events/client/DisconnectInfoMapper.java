/*
 * Collects the reason code, reason string and user properties of a disconnect into one immutable
 * object. It can take the three values directly or pull them from a DisconnectEventSource, and any
 * field may be null.
 */
package events.client;

import annotation.Nullable2;

import com.hivemq.extension.sdk.api.packets.general.DisconnectedReasonCode;
import com.hivemq.extension.sdk.api.packets.general.UserProperties;

import disconnect.DisconnectEventSource;

import mapping.ReasonCodeMapper;

import properties.UserPropertiesSource;

public class DisconnectInfoMapper {

    private final @Nullable2 DisconnectedReasonCode reasonCode;
    private final @Nullable2 String reason;
    private final @Nullable2 UserProperties userProperties;

    public DisconnectInfoMapper() {
        // With a null argument this resolves to the single-argument constructor below, so all
        // three fields end up null.
        this(null);
    }

    public DisconnectInfoMapper(
            final @Nullable2 DisconnectedReasonCode reasonCode,
            final @Nullable2 String reason,
            final @Nullable2 UserPropertiesSource userPropertiesSource) {
        this.reasonCode = reasonCode;
        this.reason = reason;
        // With no properties source the user properties stay null instead of being read.
        if (userPropertiesSource == null) {
            this.userProperties = null;
        } else {
            this.userProperties = userPropertiesSource.getUserProperties();
        }
    }


    public DisconnectInfoMapper(final @Nullable2 DisconnectEventSource disconnectEventSource) {
        if (disconnectEventSource != null) {
            // The source's reason code is converted to the extension SDK's DisconnectedReasonCode
            // by ReasonCodeMapper, while the reason string is taken unchanged.
            this.reasonCode = ReasonCodeMapper.map(disconnectEventSource.getReasonCode());
            this.reason = disconnectEventSource.getReason();
            this.userProperties = disconnectEventSource.getUserPropertiesSource().getUserProperties();
        } else {
            this.reasonCode = null;
            this.reason = null;
            this.userProperties = null;
        }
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
