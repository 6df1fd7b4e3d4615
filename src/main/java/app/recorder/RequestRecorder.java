/*
 * Keeps the latest request count that each node reported.
 */
package app.recorder;

import annotation.NotNull;
import com.google.common.collect.ImmutableMap;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The number of requests each node last reported to this node.
 */
@LazySingleton
public class RequestRecorder {

    /**
     * Concurrent map, so reports from several nodes can be recorded while a copy is taken.
     */
    private final Map<String, Integer> counts = new ConcurrentHashMap<>();

    public void record(@NotNull final String nodeId, final int requests) {
        // Replaces the node's previous count.
        counts.put(nodeId, requests);
    }

    @NotNull
    public ImmutableMap<String, Integer> getCounts() {
        // A snapshot copy, so later reports do not change it.
        return ImmutableMap.copyOf(counts);
    }
}
