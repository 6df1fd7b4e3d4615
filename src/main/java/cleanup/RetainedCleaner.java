package cleanup;

import app.cluster.transport.ClusterCommunicationService;
import cluster.ClusterConfig;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import incoming.IncomingMessage;
import persistence.retained.Pair;
import persistence.retained.RetainedMessagesLoader;
import task.RetainedTask;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The incoming message flow of the topics that this node owns: per topic, the messages that came in
 * and have not been polled yet, in the order they came in.
 */
@Singleton
public class RetainedCleaner {

    /**
     * A topic's messages by id; each map is changed only inside compute, and an empty one is removed.
     */
    private final Map<String, LinkedHashMap<String, IncomingMessage>> flows = new ConcurrentHashMap<>();
    /*
     * Injected into the fields, as the handover needs them and the loader itself reads this store.
     */
    @Inject
    private ClusterConfig clusterConfig;
    @Inject
    private ClusterCommunicationService communicationService;
    @Inject
    private Provider<RetainedMessagesLoader> loader;

    public void put(final IncomingMessage message) {
        flows.compute(message.getTopic(), (topic, messages) -> {
            final LinkedHashMap<String, IncomingMessage> held = messages == null ? new LinkedHashMap<>() : messages;
            held.put(message.getId(), message);
            return held;
        });
    }

    public void putAll(final Collection<IncomingMessage> messages) {
        messages.forEach(this::put);
    }

    /**
     * Polls the topic: takes all of its messages out of the flow.
     */
    public ListenableFuture<CleanupResult> cleanUp(final String topic) {
        final LinkedHashMap<String, IncomingMessage> polled = flows.remove(topic);
        return Futures.immediateFuture(new CleanupResult(polled == null ? ImmutableList.of() : ImmutableList.copyOf(polled.values())));
    }

    /**
     * @return the pair with the next batch of the messages held here whose topics the node now owns.
     */
    public ListenableFuture<Pair<ImmutableSet<IncomingMessage>>> readNext(final Pair<ImmutableSet<IncomingMessage>> pair,
                                                                          final String nodeId) {
        final ImmutableSet.Builder<IncomingMessage> batch = ImmutableSet.builder();
        for (final String topic : pair.nextKeys(Collections2.filter(flows.keySet(), topic -> nodeId.equals(clusterConfig.getOwner(topic))))) {
            flows.computeIfPresent(topic, (key, messages) -> {
                batch.addAll(messages.values());
                return messages;
            });
        }
        return Futures.immediateFuture(pair.withItems(batch.build()));
    }

    /**
     * Hands the messages held here to the nodes that now own their topics.
     */
    public ListenableFuture<Void> runTask() {
        return new RetainedTask(communicationService, clusterConfig, 0).run((node, query) -> loader.get().loadRetained(node));
    }

    /**
     * Takes the message with the id out of the flow of its topic.
     */
    public ListenableFuture<Void> remove(final String id) {
        for (final String topic : flows.keySet()) {
            flows.computeIfPresent(topic, (key, messages) -> {
                messages.remove(id);
                return messages.isEmpty() ? null : messages;
            });
        }
        return Futures.immediateFuture(null);
    }
}
