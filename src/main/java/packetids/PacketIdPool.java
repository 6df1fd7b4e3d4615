package packetids;

import java.util.BitSet;

/**
 * The MQTT packet ids (1 to 65535) of one client's channel: an id is taken for each PUBLISH of QoS 1
 * or 2 and given back when the client acknowledges it.
 */
public class PacketIdPool {

    private static final int MAX = 65535;

    private final BitSet taken = new BitSet(MAX + 1);
    private int last;

    /**
     * @return a free packet id, the one after the last taken where possible; 0 if all are taken.
     */
    public synchronized int next() {
        int id = taken.nextClearBit(last + 1);
        if (id > MAX) {
            id = taken.nextClearBit(1);
            if (id > MAX) {
                return 0;
            }
        }
        taken.set(id);
        last = id;
        return id;
    }

    /**
     * Takes a packet id that an earlier connection of the client used for a message still in flight.
     */
    public synchronized void reserve(final int id) {
        taken.set(id);
    }

    public synchronized void release(final int id) {
        taken.clear(id);
    }
}
