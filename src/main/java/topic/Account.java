package topic;

import mqtt.message.Qos;

import java.util.Objects;

/**
 * A subscription of a client: a topic filter and the highest quality of service it takes.
 */
public class Account {

    private final String topic;
    private final Qos qos;

    public Account(final String topic, final Qos qos) {
        this.topic = topic;
        this.qos = qos;
    }

    public String getTopic() {
        return topic;
    }

    public Qos getQos() {
        return qos;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof Account && topic.equals(((Account) o).topic) && qos == ((Account) o).qos;
    }

    @Override
    public int hashCode() {
        return Objects.hash(topic, qos);
    }

    @Override
    public String toString() {
        return topic + " (QoS " + qos.getValue() + ")";
    }
}
