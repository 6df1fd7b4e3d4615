package app.service;

import app.brabevex.DroppedMessageSeries;
import app.brabevex.ClientDroppedMessageMetrics;
import app.brabevex.GroupDroppedMessageMetrics;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Map;

/**
 * The messages the cluster dropped: over time per node, and per client and shared subscription
 * group.
 */
public interface DroppedMessageService {

    /**
     * @return the series of drops of each node, by node id.
     */
    ImmutableMap<String, DroppedMessageSeries> getDroppedMessages();

    /**
     * Loads the drops per client and per group that the two getters below return.
     */
    ListenableFuture<Void> loadDroppedMessages();

    /**
     * @return the drops per client id, as last loaded.
     */
    Map<String, ClientDroppedMessageMetrics> getClientDroppedMessages();

    /**
     * @return the drops per shared subscription group, as last loaded.
     */
    Map<String, GroupDroppedMessageMetrics> getSharedGroupDroppedMessages();

    /**
     * Deletes the drops counted per client and per group, and loads them again.
     */
    ListenableFuture<Void> clearDroppedMessages();
}
