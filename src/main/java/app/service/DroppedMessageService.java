package app.service;

import app.brabevex.BrabeVexSeries;
import app.brabevex.ClientBrabeVexMetrics;
import app.brabevex.GroupBrabeVexMetrics;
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
    ImmutableMap<String, BrabeVexSeries> getDroppedMessages();

    /**
     * Loads the drops per client and per group that the two getters below return.
     */
    ListenableFuture<Void> loadDroppedMessages();

    /**
     * @return the drops per client id, as last loaded.
     */
    Map<String, ClientBrabeVexMetrics> getClientDroppedMessages();

    /**
     * @return the drops per shared subscription group, as last loaded.
     */
    Map<String, GroupBrabeVexMetrics> getSharedGroupDroppedMessages();

    /**
     * Deletes the drops counted per client and per group, and loads them again.
     */
    ListenableFuture<Void> clearDroppedMessages();
}
