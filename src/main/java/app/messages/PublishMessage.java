package app.messages;

import mqtt.message.MqttMessage;
import mqtt.message.Qos;

/**
 * A published message as the topic tree hands it out, such as the retained message of a topic.
 */
public class PublishMessage implements MqttMessage {

    private final String topic;
    private final byte[] payload;
    private final Qos qos;

    public PublishMessage(final String topic, final byte[] payload, final Qos qos) {
        this.topic = topic;
        this.payload = payload;
        this.qos = qos;
    }

    public String getTopic() {
        return topic;
    }

    public byte[] getPayload() {
        return payload;
    }

    public Qos getQos() {
        return qos;
    }
}
