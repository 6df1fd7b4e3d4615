package message;

import annotation.NotNull;
import annotation.Nullable;
import com.google.common.collect.ImmutableList;
import mqtt.message.MqttMessage;
import mqtt.message.Qos;
import payload.Payload;
import sequence.IdGenerator;

/**
 * A PUBLISH on its way to a client: what it carries, the id that its publisher's node gave it, the
 * id that a node queueing it drew for it and, once written to a channel, its MQTT packet id.
 */
public class Message implements Payload, MqttMessage {

    private final @NotNull String topic;
    private final @NotNull Qos qos;
    private final @NotNull byte[] payload;
    private final boolean retain;
    private final long timestamp;
    private final long messageId;
    private final @NotNull ImmutableList<Integer> subscriptionIds;
    private long id;
    private int packetId;
    private transient @Nullable IdGenerator idGenerator;

    public Message(@NotNull final String topic, @NotNull final Qos qos, @NotNull final byte[] payload, final boolean retain) {
        this(topic, qos, payload, retain, System.currentTimeMillis(), 0, ImmutableList.of());
    }

    /**
     * @param messageId the id that the publisher's node gave the message.
     */
    public Message(@NotNull final String topic, @NotNull final Qos qos, @NotNull final byte[] payload, final boolean retain,
                   final long timestamp, final long messageId, @NotNull final ImmutableList<Integer> subscriptionIds) {
        this.topic = topic;
        this.qos = qos;
        this.payload = payload;
        this.retain = retain;
        this.timestamp = timestamp;
        this.messageId = messageId;
        this.subscriptionIds = subscriptionIds;
    }

    @NotNull
    public String getTopic() {
        return topic;
    }

    @NotNull
    public Qos getQos() {
        return qos;
    }

    @NotNull
    public byte[] getPayload() {
        return payload;
    }

    public boolean isRetain() {
        return retain;
    }

    /**
     * @return when the message was published, in milliseconds since the epoch.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @return the id that the publisher's node gave the message; copies of one publish share it.
     */
    public long getMessageId() {
        return messageId;
    }

    @NotNull
    public ImmutableList<Integer> getSubscriptionIds() {
        return subscriptionIds;
    }

    /**
     * @return the key that a node draws the message's id for: its message id.
     */
    public long getSequenceKey() {
        return messageId;
    }

    /**
     * @return the id that the node holding the message drew for it, 0 if none; unique on that node.
     */
    public long getUniqueId() {
        return id;
    }

    /**
     * @return the same id as {@link #getUniqueId()}, which is given back to the pool it came from.
     */
    public long getSequenceNumber() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    /**
     * The pool that the message's id was drawn from; it does not travel to other nodes.
     */
    public void setIdGenerator(@Nullable final IdGenerator idGenerator) {
        this.idGenerator = idGenerator;
    }

    @Nullable
    public IdGenerator getIdGenerator() {
        return idGenerator;
    }

    /**
     * @return the MQTT packet id of the PUBLISH to the client, 0 for QoS 0 or before it is written.
     */
    public int getPacketId() {
        return packetId;
    }

    public void setPacketId(final int packetId) {
        this.packetId = packetId;
    }

    /**
     * @return a copy with the packet id set, for a queue whose entries stay as they were.
     */
    @NotNull
    public Message withPacketId(final int packetId) {
        final Message copy = new Message(topic, qos, payload, retain, timestamp, messageId, subscriptionIds);
        copy.id = id;
        copy.idGenerator = idGenerator;
        copy.packetId = packetId;
        return copy;
    }
}
