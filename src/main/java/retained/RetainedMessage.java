package retained;

import mqtt.message.Qos;

/**
 * The retained message of a topic: the payload and QoS of the last retained PUBLISH to it. The
 * topic is the key it is held under.
 */
public class RetainedMessage {

    private final byte[] payload;
    private final Qos qos;

    public RetainedMessage(final byte[] payload, final Qos qos) {
        this.payload = payload;
        this.qos = qos;
    }

    public byte[] getPayload() {
        return payload;
    }

    public Qos getQos() {
        return qos;
    }
}
