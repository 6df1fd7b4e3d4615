package mqtt.message.pubrec;

import mqtt.message.MqttMessage;

/**
 * The PUBREC packet: the first answer to a PUBLISH of QoS 2.
 */
public class PubrecMessage implements MqttMessage {
}
