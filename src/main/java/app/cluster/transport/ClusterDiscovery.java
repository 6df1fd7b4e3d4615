package app.cluster.transport;

import java.util.List;

import org.jgroups.Address;
import org.jgroups.conf.ClassConfigurator;
import org.jgroups.protocols.Discovery;
import org.jgroups.util.Responses;

/**
 *
 * Discovery protocol that registers itself in jgroups under its own protocol id,
 * uses a separate thread per discovery request and does not actively search for members.
 *
 */
public class ClusterDiscovery extends Discovery {

    // the protocol id
    private static final int protocolId = 1884;

    @Override
    public void init() throws Exception {
        super.init();

        try {
            // The id and the thread flag are set before registration. They therefore still take
            // effect when addProtocol throws IllegalArgumentException because this id is already
            // registered, for example on a second init in the same JVM.
            id = protocolId;

            // use a separate thread per discovery request
            async_discovery_use_separate_thread_per_request = true;

            ClassConfigurator.addProtocol((short) protocolId, ClusterDiscovery.class);
        }
        catch (IllegalArgumentException ilex) {
            // nothing to do, the same protocol id was already inserted
        }
    }

    /**
     * Disables the dynamic view
     */
    @Override
    public boolean isDynamic() {
        return false;
    }

    /**
    * Does nothing; no members are searched for.
    * @param members List containing the initial membership
    * @param initial_discovery If true, then this is the initial discovery process
    * @param responses All discover responses are added to this structure
    */
    @Override
    protected void findMembers(List<Address> members, boolean initial_discovery, Responses responses) {
    }
}
