package mqtt.message.pubcomp;

import mqtt.message.MqttMessage;

/**
 * The PUBCOMP packet: completes a PUBLISH of QoS 2.
 */
public class PubcompMessage implements MqttMessage {
}
