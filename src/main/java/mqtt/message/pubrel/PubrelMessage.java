package mqtt.message.pubrel;

import mqtt.message.MqttMessage;

/**
 * The PUBREL packet: releases a PUBLISH of QoS 2.
 */
public class PubrelMessage implements MqttMessage {
}
