/*
 * Maps each packet kind to a numeric code from 0 to 14 and to the message class that represents
 * it, with lookups in both directions. fromCode and fromMessageClass scan the constants in
 * declaration order and return the first match, or null when nothing matches, so callers must
 * handle null for unknown codes or classes.
 */
package app.packet;

import annotation.NotNull;

import mqtt.message.MqttMessage;
import mqtt.message.PingReqMessage;
import mqtt.message.PingRespMessage;
import mqtt.message.auth.AuthMessage;
import mqtt.message.connack.ConnackMessage;
import message.ConnectMessage;
import disconnect.DisconnectEventSource;
import mqtt.message.puback.PubackMessage;
import mqtt.message.pubcomp.PubcompMessage;
import app.messages.PublishMessage;
import mqtt.message.pubrec.PubrecMessage;
import mqtt.message.pubrel.PubrelMessage;
import mqtt.message.suback.SubackMessage;
import mqtt.message.subscribe.SubscribeMessage;
import mqtt.message.unsuback.UnsubackMessage;
import mqtt.message.unsubscribe.UnsubscribeMessage;

public enum PacketType {
    CONNECT(ConnectMessage.class, 0),
    CONNACK(ConnackMessage.class, 1),
    SUBSCRIBE(SubscribeMessage.class, 2),
    SUBACK(SubackMessage.class, 3),
    PUBLISH(PublishMessage.class, 4),
    PUBACK(PubackMessage.class, 5),
    PUBREC(PubrecMessage.class, 6),
    PUBREL(PubrelMessage.class, 7),
    PUBCOMP(PubcompMessage.class, 8),
    UNSUBSCRIBE(UnsubscribeMessage.class, 9),
    UNSUBACK(UnsubackMessage.class, 10),
    PINGREQ(PingReqMessage.class, 11),
    PINGRESP(PingRespMessage.class, 12),
    DISCONNECT(DisconnectEventSource.class, 13),
    AUTH(AuthMessage.class, 14);

    @NotNull
    private final Class<? extends MqttMessage> messageClass;
    private final int code;

    PacketType(@NotNull Class<? extends MqttMessage> messageClass, int code) {
        this.messageClass = messageClass;
        this.code = code;
    }

    /**
     * Scans values() linearly; for example fromCode(4) returns PUBLISH, while fromCode(15) or any
     * negative code falls through to null.
     */
    public static PacketType fromCode(int code) {
        for (PacketType value : PacketType.values()) {
            if (value.code == code) {
                return value;
            }
        }
        return null;
    }

    @NotNull
    public Class<? extends MqttMessage> getMessageClass() {
        return messageClass;
    }

    public int getCode() {
        return code;
    }

    /**
     * Matches by exact class equality, so a subclass of a listed message class is not found and
     * yields null.
     */
    public static PacketType fromMessageClass(@NotNull Class<? extends MqttMessage> clazz) {
        for (PacketType value : PacketType.values()) {
            if (value.messageClass.equals(clazz)) {
                return value;
            }
        }
        return null;
    }
}
