package ids;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import sequence.IdGenerator;

/**
 * The node's one pool of message ids, under the name that the publish path gives it.
 */
@LazySingleton
public class MessageIdPool extends IdGenerator {

    public long next(final long key, final long holders) {
        return nextId(key, holders);
    }
}
