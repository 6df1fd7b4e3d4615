package app.services;

import annotation.Nullable;
import mqtt.message.Qos;

import java.util.Objects;

/**
 * One subscription as the topic tree holds it: a topic filter, the QoS granted on it and its shared
 * group, null if it is not shared. A subscription to "$share/g/b/#" is the filter "b/#" in group "g".
 */
public class TopicWrapper {

    private final Topic topic;
    private final Qos qos;
    private final @Nullable String sharedGroup;

    public TopicWrapper(final String topic, final Qos qos, final @Nullable String sharedGroup) {
        this.topic = new Topic(topic);
        this.qos = qos;
        this.sharedGroup = sharedGroup;
    }

    public Topic getTopic() {
        return topic;
    }

    public Qos getQos() {
        return qos;
    }

    public @Nullable String getSharedGroup() {
        return sharedGroup;
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof TopicWrapper)) {
            return false;
        }
        final TopicWrapper other = (TopicWrapper) o;
        return topic.equals(other.topic) && qos == other.qos && Objects.equals(sharedGroup, other.sharedGroup);
    }

    @Override
    public int hashCode() {
        return Objects.hash(topic, qos, sharedGroup);
    }

    @Override
    public String toString() {
        return (sharedGroup == null ? "" : "$share/" + sharedGroup + "/") + topic.getValue() + " (QoS " + qos.getValue() + ")";
    }
}
