package mqtt.message.suback;

import mqtt.message.MqttMessage;

/**
 * The SUBACK packet: the broker's answer to a SUBSCRIBE.
 */
public class SubackMessage implements MqttMessage {
}
