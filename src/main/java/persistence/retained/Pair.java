package persistence.retained;

import annotation.Nullable;
import com.google.common.collect.ImmutableList;
import config.ConfigReader;
import state.RetryState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A batched read of the keys that a store holds, as a handover reads them: the keys fall into
 * buckets by their hash, and each read takes the next keys, in order, of the first bucket not read
 * to its end. It carries how far the read has come from one batch to the next, and the items of the
 * last batch.
 *
 * @param <T> the items of one batch.
 */
public class Pair<T> {

    private final int bucketCount;
    private final int batchSize;
    private int bucket;
    @Nullable
    private String last;
    @Nullable
    private T items;

    public Pair(final int bucketCount, final int batchSize) {
        this.bucketCount = bucketCount;
        this.batchSize = batchSize;
    }

    public Pair(final ConfigReader configReader) {
        this(configReader.getInt("persistence.bucket.count"), configReader.getInt("persistence.retained.batched.read.count"));
    }

    /**
     * @return the phase of the read of each bucket.
     */
    public Map<Integer, RetryState> getProgress() {
        final Map<Integer, RetryState> progress = new HashMap<>();
        for (int i = 0; i < bucketCount; i++) {
            progress.put(i, new RetryState(i < bucket ? RetryState.RetryPhase.END : RetryState.RetryPhase.RUNNING));
        }
        return progress;
    }

    /**
     * @return the items of the last batch read.
     */
    @Nullable
    public T getItems() {
        return items;
    }

    /**
     * Takes the next batch out of the keys that the store holds now, a key added since the last
     * batch included if its bucket is not read to its end.
     */
    public ImmutableList<String> nextKeys(final Collection<String> keys) {
        final List<String> batch = new ArrayList<>();
        while (bucket < bucketCount && batch.size() < batchSize) {
            final int current = bucket;
            final String after = last;
            final List<String> left = keys.stream()
                    .filter(key -> Math.floorMod(key.hashCode(), bucketCount) == current && (after == null || key.compareTo(after) > 0))
                    .sorted().collect(Collectors.toList());
            final int taken = Math.min(left.size(), batchSize - batch.size());
            batch.addAll(left.subList(0, taken));
            if (taken == left.size()) {
                bucket++;
                last = null;
            } else {
                last = left.get(taken - 1);
            }
        }
        return ImmutableList.copyOf(batch);
    }

    /**
     * @param items the items of the batch just read.
     */
    public Pair<T> withItems(final T items) {
        this.items = items;
        return this;
    }
}
