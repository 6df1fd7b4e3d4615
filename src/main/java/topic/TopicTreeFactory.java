package topic;

import com.google.common.collect.ImmutableList;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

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
