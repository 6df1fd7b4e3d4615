package mqtt.message.auth;

import mqtt.message.MqttMessage;

/**
 * The AUTH packet of MQTT 5's enhanced authentication.
 */
public class AuthMessage implements MqttMessage {
}
