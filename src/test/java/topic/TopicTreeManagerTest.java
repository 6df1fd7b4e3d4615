/*
 * Unit tests for TopicTreeManager's keyed lanes: tasks submitted under one key run in submission
 * order, drain completes after the queued work has run, and a task blocked in one lane does not
 * hold up a key in another lane. The constructor argument is the number of lanes, and each task
 * receives the key's hash, the lane count and its lane.
 */
package topic;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Uninterruptibles;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class TopicTreeManagerTest {

    @Test
    void tasksOfOneKeyRunInOrderAndDrainWaitsForThem() throws Exception {
        // Four lanes, but every task uses the key "client-1", so all 50 go to one lane and must
        // keep their order.
        final TopicTreeManager manager = new TopicTreeManager(4);
        final List<Integer> seen = new CopyOnWriteArrayList<>();
        for (int i = 0; i < 50; i++) {
            final int n = i;
            manager.submit("client-1", (hash, lanes, lane) -> {
                seen.add(n);
                return null;
            });
        }
        // The drain future completing means all 50 tasks have run, so the list can be checked
        // without further waiting.
        manager.drain().get(5, TimeUnit.SECONDS);
        assertEquals(50, seen.size());
        for (int i = 0; i < 50; i++) {
            assertEquals(i, seen.get(i));
        }
    }

    @Test
    void aBlockedKeyDoesNotHoldKeysOfOtherLanes() throws Exception {
        final TopicTreeManager manager = new TopicTreeManager(2);
        final CountDownLatch release = new CountDownLatch(1);
        // "a" (hash 97) and "b" (hash 98) fall into different lanes of two
        manager.submit("a", (hash, lanes, lane) -> Uninterruptibles.awaitUninterruptibly(release, 5, TimeUnit.SECONDS));
        // "b" completes while the task for "a" is still blocked, which shows that separate lanes
        // run independently.
        final ListenableFuture<String> other = manager.submit("b", (hash, lanes, lane) -> "done");
        assertEquals("done", other.get(5, TimeUnit.SECONDS));
        // Lets the blocked task finish; otherwise it would give up after its 5-second wait.
        release.countDown();
    }
}
