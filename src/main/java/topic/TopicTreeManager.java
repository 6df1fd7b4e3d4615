package topic;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Runs keyed tasks in lanes: the tasks of one key run one at a time in the order they were
 * submitted; tasks of keys in other lanes run at the same time.
 */
public class TopicTreeManager {

    private final ImmutableList<ListeningExecutorService> lanes;

    public TopicTreeManager(final int laneCount) {
        final ImmutableList.Builder<ListeningExecutorService> builder = ImmutableList.builder();
        for (int i = 0; i < laneCount; i++) {
            builder.add(MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor(
                    new ThreadFactoryBuilder().setNameFormat("topic-tree-" + i).setDaemon(true).build())));
        }
        this.lanes = builder.build();
    }

    public <T> ListenableFuture<T> submit(final String key, final TopicTreeFactory.TreeTask<T> task) {
        final int hash = key.hashCode();
        final int lane = Math.floorMod(hash, lanes.size());
        return lanes.get(lane).submit(() -> task.doTask(hash, ImmutableList.of(lane), lane));
    }

    /**
     * @return a future that completes when every task submitted before has run.
     */
    public ListenableFuture<Void> drain() {
        final List<ListenableFuture<?>> ends = new ArrayList<>();
        for (final ListeningExecutorService lane : lanes) {
            ends.add(lane.submit(() -> null));
        }
        return Futures.whenAllComplete(ends).call(() -> null, MoreExecutors.directExecutor());
    }
}
