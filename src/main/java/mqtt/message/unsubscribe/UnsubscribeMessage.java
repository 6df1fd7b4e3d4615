package mqtt.message.unsubscribe;

import mqtt.message.MqttMessage;

/**
 * The UNSUBSCRIBE packet of a client.
 */
public class UnsubscribeMessage implements MqttMessage {
}
