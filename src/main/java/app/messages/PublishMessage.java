package app.messages;

import mqtt.message.MqttMessage;

/**
 * A published message as the topic tree hands it out, such as the retained message of a topic.
 */
public class PublishMessage implements MqttMessage {
}
