package sequence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Draws the ids that this node gives the messages it holds, each unique on the node and greater than
 * the ones before, and counts the holders of each id until they give it back.
 */
public class IdGenerator {

    private final AtomicLong last = new AtomicLong();
    private final Map<Long, Long> holders = new ConcurrentHashMap<>();

    /**
     * @param key     what the id is drawn for; it does not change the id.
     * @param holders how many holders give the id back.
     * @return a new id.
     */
    public long nextId(final long key, final long holders) {
        final long id = last.incrementAndGet();
        this.holders.put(id, holders);
        return id;
    }

    /**
     * One holder gives the id back; the last one frees it.
     */
    public void release(final long id) {
        holders.computeIfPresent(id, (key, count) -> count > 1 ? count - 1 : null);
    }

    /**
     * @return how many ids are held.
     */
    public int held() {
        return holders.size();
    }
}
