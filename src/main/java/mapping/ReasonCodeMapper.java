package mapping;

import annotation.NotNull;

import com.hivemq.extension.sdk.api.packets.general.DisconnectedReasonCode;

/**
 * Turns the reason code of an MQTT DISCONNECT into the one extensions see.
 */
public final class ReasonCodeMapper {

    private ReasonCodeMapper() {
    }

    public static @NotNull DisconnectedReasonCode map(@NotNull final reason.ReasonCodeMapper reasonCode) {
        return switch (reasonCode) {
            case NORMAL_DISCONNECTION -> DisconnectedReasonCode.NORMAL_DISCONNECTION;
            case SESSION_TAKEN_OVER -> DisconnectedReasonCode.SESSION_TAKEN_OVER;
            case ADMINISTRATIVE_ACTION -> DisconnectedReasonCode.ADMINISTRATIVE_ACTION;
        };
    }
}
