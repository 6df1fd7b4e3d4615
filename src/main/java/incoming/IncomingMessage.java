package incoming;

/**
 * A message that came in on a topic and waits in the topic's incoming flow until it is polled.
 */
public class IncomingMessage {

    private final String id;
    private final String topic;
    private final byte[] payload;

    public IncomingMessage(final String id, final String topic, final byte[] payload) {
        this.id = id;
        this.topic = topic;
        this.payload = payload;
    }

    public String getId() {
        return id;
    }

    public String getTopic() {
        return topic;
    }

    public byte[] getPayload() {
        return payload;
    }
}
