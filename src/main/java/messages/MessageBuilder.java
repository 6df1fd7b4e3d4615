/*
 * Derives a new Message from an existing one. withMessage loads the base's changeable values into
 * the builder, and each other with-method replaces one of them. build then creates a fresh Message
 * from the base's topic, payload and timestamp plus the builder's values. withMessage must come
 * before build.
 */
package messages;

import annotation.NotNull;
import annotation.Nullable;
import com.google.common.collect.ImmutableList;
import message.Message;
import mqtt.message.Qos;
import sequence.IdGenerator;

/**
 * Builds a message from another one with some of its values changed.
 */
public final class MessageBuilder {

    private MessageBuilder() {
    }

    /**
     * Starts from the values of {@link #withMessage(Message)} and replaces those that are set after it.
     */
    public static class Builder {

        /**
         * This field stays null until withMessage is called, and build reads it, so build fails
         * with a NullPointerException without it.
         */
        private Message message;
        private long messageId;
        private @Nullable IdGenerator idGenerator;
        private boolean retain;
        /**
         * A null list here becomes an empty list in build.
         */
        private @Nullable ImmutableList<Integer> subscriptionIds;
        private Qos qos;

        @NotNull
        public Builder withMessage(@NotNull final Message message) {
            // Each call overwrites every value set before it, so any replacements must follow it.
            this.message = message;
            this.messageId = message.getMessageId();
            this.idGenerator = message.getIdGenerator();
            this.retain = message.isRetain();
            this.subscriptionIds = message.getSubscriptionIds();
            this.qos = message.getQos();
            return this;
        }

        @NotNull
        public Builder withMessageId(final long messageId) {
            this.messageId = messageId;
            return this;
        }

        @NotNull
        public Builder withIdGenerator(@Nullable final IdGenerator idGenerator) {
            this.idGenerator = idGenerator;
            return this;
        }

        @NotNull
        public Builder withRetain(final boolean retain) {
            this.retain = retain;
            return this;
        }

        /**
         * A null list stands for none.
         */
        @NotNull
        public Builder withSubscriptionIds(@Nullable final ImmutableList<Integer> subscriptionIds) {
            this.subscriptionIds = subscriptionIds;
            return this;
        }

        @NotNull
        public Builder withQos(@NotNull final Qos qos) {
            this.qos = qos;
            return this;
        }

        @NotNull
        public Builder withQosValue(final int qos) {
            return withQos(Qos.fromValue(qos));
        }

        @NotNull
        public Message build() {
            // The built message's unique id and packet id start at 0, because only constructor
            // values and the pool carry over. The payload array is shared with the base message.
            final Message built = new Message(message.getTopic(), qos, message.getPayload(), retain, message.getTimestamp(),
                    messageId, subscriptionIds == null ? ImmutableList.of() : subscriptionIds);
            // The pool is set after construction because the constructor takes none. Null leaves
            // the built message without a pool.
            built.setIdGenerator(idGenerator);
            return built;
        }
    }
}
