package mqtt.message.unsuback;

import mqtt.message.MqttMessage;

/**
 * The UNSUBACK packet: the broker's answer to an UNSUBSCRIBE.
 */
public class UnsubackMessage implements MqttMessage {
}
