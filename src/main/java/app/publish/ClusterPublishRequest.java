/*
 * Describes a publish to be spread across the cluster: the source message, a batch size, the
 * topic, four flags and optional subscription ids. Every value is fixed at construction and
 * returned as given by its getter.
 */
package app.publish;

import request.Request;

import annotation.NotNull;

import annotation.Nullable;

import com.google.common.collect.ImmutableList;

import message.Message;

public class ClusterPublishRequest implements Request {

    private final Message source;
    /**
     * Stored without range checks, so zero or negative values pass through unchanged.
     */
    private final int batchSize;

    private final String topic;
    private final boolean retain;
    private final boolean duplicate;
    private final boolean noLocal;
    private final boolean ordered;
    /**
     * May be null, as the constructor allows, so callers of getSubscriptionIds must handle null as
     * well as an empty list.
     */
    private final ImmutableList<Integer> subscriptionIds;

    /**
     * The boolean parameters are positional: retain, duplicate, noLocal and ordered, in that
     * order, which the fields and getters mirror.
     */
    public ClusterPublishRequest(@NotNull final Message source, int batchSize, @NotNull final String topic, final boolean retain, final boolean duplicate,
                                 final boolean noLocal, final boolean ordered, @Nullable final ImmutableList<Integer> subscriptionIds) {
        this.source = source;
        this.batchSize = batchSize;
        this.topic = topic;
        this.retain = retain;
        this.duplicate = duplicate;
        this.noLocal = noLocal;
        this.ordered = ordered;
        this.subscriptionIds = subscriptionIds;
    }

    @Override
    @NotNull
    public String getName() {
        return "ClusterPublishRequest";
    }

    @NotNull
    public Message getSource() {
        return source;
    }

    public int getBatchSize() {
        return batchSize;
    }

    @NotNull
    public String getTopic() {
        return topic;
    }

    public boolean isRetain() {
        return retain;
    }

    public boolean isDuplicate() {
        return duplicate;
    }

    public boolean isNoLocal() {
        return noLocal;
    }

    public boolean isOrdered() {
        return ordered;
    }

    @Nullable
    public ImmutableList<Integer> getSubscriptionIds() {
        return subscriptionIds;
    }
}
