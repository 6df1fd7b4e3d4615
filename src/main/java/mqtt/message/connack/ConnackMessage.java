package mqtt.message.connack;

import mqtt.message.MqttMessage;

/**
 * The CONNACK packet: the broker's answer to a CONNECT.
 */
public class ConnackMessage implements MqttMessage {
}
