package mqtt.message.subscribe;

import mqtt.message.MqttMessage;

/**
 * The SUBSCRIBE packet of a client.
 */
public class SubscribeMessage implements MqttMessage {
}
