package topic;

import com.google.common.collect.ImmutableList;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.util.concurrent.Executor;

/**
 * Holds the one {@link TopicTreeManager} on which keyed work runs, one task of a key at a time.
 */
@LazySingleton
public class TopicTreeFactory {

    private final TopicTreeManager manager = new TopicTreeManager(Runtime.getRuntime().availableProcessors());

    public TopicTreeManager getTopicTreeManager() {
        return manager;
    }

    /**
     * @return an executor that runs work in the lane of the key, after the tasks of the key before it.
     */
    public Executor getExecutor(final String key) {
        return command -> manager.submit(key, (hash, lanes, lane) -> {
            command.run();
            return null;
        });
    }

    /**
     * Work that runs in the lane of its key.
     */
    public interface TreeTask<T> {

        /**
         * @param hash  the hash of the key.
         * @param lanes the lanes the task holds.
         * @param lane  the lane the task runs in.
         */
        T doTask(int hash, ImmutableList<Integer> lanes, int lane);
    }
}
