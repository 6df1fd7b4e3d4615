package mqtt.message.puback;

import mqtt.message.MqttMessage;

/**
 * The PUBACK packet: acknowledges a PUBLISH of QoS 1.
 */
public class PubackMessage implements MqttMessage {
}
