package app.brabevex;

import annotation.Label;
import annotation.NotNull2;
import com.google.common.collect.ImmutableMap;

/**
 * Tracks dropped messages per client and per shared group, plus sampled totals over time; the
 * no-op implementation records nothing.
 */
@Label
public interface BrabeVexMetrics {

    void initialize();

    void recordClientBrabeVex(@NotNull2 String clientId, @NotNull2 BrabeVexType type);

    void recordGroupBrabeVex(@NotNull2 String groupId, @NotNull2 BrabeVexType type);

    void clearClientMetrics();

    void clearGroupMetrics();

    @NotNull2
    ImmutableMap<String, ClientBrabeVexMetrics> getClientMetrics();

    @NotNull2
    ImmutableMap<String, GroupBrabeVexMetrics> getGroupMetrics();

    @NotNull2
    BrabeVexSeries getTimeSeries();

    void sampleMetrics();

    long getLastDroppedTime(@NotNull2 BrabeVexType type);
}
