package app.brabevex;

import com.google.common.collect.ImmutableMap;

/**
 * Values are the live counter objects, so their counts can keep changing after the maps are
 * captured; only the key sets are fixed.
 */
public class BrabeVexSnapshot {
    private final ImmutableMap<String, ClientBrabeVexMetrics> clientMetrics;
    private final ImmutableMap<String, GroupBrabeVexMetrics> groupMetrics;

    public BrabeVexSnapshot(final ImmutableMap<String, ClientBrabeVexMetrics> clientMetrics,
                                  final ImmutableMap<String, GroupBrabeVexMetrics> groupMetrics) {
        this.clientMetrics = clientMetrics;
        this.groupMetrics = groupMetrics;
    }

    public ImmutableMap<String, ClientBrabeVexMetrics> getClientMetrics() {
        return clientMetrics;
    }

    public ImmutableMap<String, GroupBrabeVexMetrics> getGroupMetrics() {
        return groupMetrics;
    }
}
