/*
 * Checks how the cluster part of a node's XML is bound by JAXB into a ClusterEntity, and how
 * ConfigLoader turns that entity into transport settings and the replica count. Each test parses
 * an XML fragment through the cluster helper, then reads the entity directly or passes it with a
 * fresh ConfigReader to ConfigLoader. The last test starts a real UDP node from such XML and
 * expects it to form a cluster of one and answer its own request.
 */
package app.cluster.transport;

import app.retry.ResponseAwaitingRetry;
import client.model.ClientSession;
import client.request.ClientDataRequest;
import com.hivemq.configuration.entity.NodeEntity;
import com.hivemq.configuration.entity.cluster.ClusterEntity;
import com.hivemq.configuration.entity.cluster.discovery.ClusterBroadcastDiscoveryEntity;
import com.hivemq.configuration.entity.cluster.discovery.ClusterMulticastDiscoveryEntity;
import com.hivemq.configuration.entity.cluster.discovery.ClusterNoneDiscoveryEntity;
import com.hivemq.configuration.entity.cluster.discovery.ClusterPluginDiscoveryEntity;
import com.hivemq.configuration.entity.cluster.discovery.ClusterStaticDiscoveryEntity;
import config.ConfigLoader;
import config.ConfigReader;
import org.jgroups.protocols.UDP;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import tcp.TcpConfig;
import transport.TransportConfig;
import udp.UdpConfig;

import javax.xml.bind.JAXB;
import java.io.StringReader;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The {@code <cluster>} section of a node's XML configuration as the start reads it.
 */
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class ClusterConfigTest {

    /**
     * Wraps the fragment in a node element so JAXB binds it as a NodeEntity. An empty fragment
     * gives an empty node element, and the test without a cluster section expects getCluster to
     * return an entity even then, since it calls getDiscovery on the result.
     */
    private static ClusterEntity cluster(final String xml) {
        return JAXB.unmarshal(new StringReader("<node>" + xml + "</node>"), NodeEntity.class).getCluster();
    }

    @Test
    void everySettingIsRead() {
        // One document sets UDP transport, broadcast discovery, failure detection and replica
        // count, so a single parse checks all of them.
        final ClusterEntity entity = cluster("<cluster><transport><udp><bind-address>127.0.0.1</bind-address>"
                + "<bind-port>7900</bind-port><external-address>10.0.0.1</external-address><external-port>7999</external-port>"
                + "<multicast-enabled>false</multicast-enabled><multicast-address>228.9.9.9</multicast-address>"
                + "<multicast-port>45000</multicast-port></udp></transport>"
                + "<discovery><broadcast><port>8600</port><broadcast-address>127.255.255.255</broadcast-address>"
                + "<port-range>2</port-range></broadcast></discovery>"
                + "<failure-detection><tcp-health-check><enabled>false</enabled></tcp-health-check>"
                + "<heartbeat><interval>500</interval><timeout>2000</timeout></heartbeat></failure-detection>"
                + "<replication><replica-count>3</replica-count></replication></cluster>");
        // The udp element must yield a UdpConfig, with the external address and port read apart
        // from the bind address and port.
        final TransportConfig transport = new ConfigLoader(new ConfigReader(), entity).getTransportConfig();
        assertInstanceOf(UdpConfig.class, transport);
        assertEquals(TransportConfig.TransportType.UDP, transport.getTransportType());
        assertEquals("127.0.0.1", transport.getBindAddress());
        assertEquals(7900, transport.getBindPort());
        assertEquals("10.0.0.1", transport.getExternalAddress());
        assertEquals(7999, transport.getExternalPort());
        assertFalse(((UdpConfig) transport).isMulticastEnabled());
        assertEquals("228.9.9.9", ((UdpConfig) transport).getMulticastAddress());
        assertEquals(45000, ((UdpConfig) transport).getMulticastPort());
        // Discovery is one polymorphic element; the broadcast child has to bind to the broadcast
        // subclass, or this cast throws.
        final ClusterBroadcastDiscoveryEntity broadcast = (ClusterBroadcastDiscoveryEntity) entity.getDiscovery();
        assertEquals(8600, broadcast.getPort());
        assertEquals("127.255.255.255", broadcast.getBroadcastAddress());
        assertEquals(2, broadcast.getPortRange());
        assertFalse(entity.getFailureDetection().getHealthCheck().getEnabled());
        assertEquals(500, entity.getFailureDetection().getHeartbeat().getInterval());
        assertEquals(2000, entity.getFailureDetection().getHeartbeat().getTimeout());
        // A second loader built from the same entity is expected to take the replica count, 3,
        // from the replication element.
        assertEquals(3, new ConfigLoader(new ConfigReader(), entity).getConfig().getReplicaCount());
    }

    @Test
    void eachDiscoveryIsRecognized() {
        // Each discovery child, even empty, selects its own subclass; the plugin kind is written
        // as extension in the XML.
        assertInstanceOf(ClusterMulticastDiscoveryEntity.class, cluster("<cluster><discovery><multicast/></discovery></cluster>").getDiscovery());
        assertInstanceOf(ClusterNoneDiscoveryEntity.class, cluster("<cluster><discovery><none/></discovery></cluster>").getDiscovery());
        assertInstanceOf(ClusterPluginDiscoveryEntity.class, cluster("<cluster><discovery><extension/></discovery></cluster>").getDiscovery());
        final ClusterStaticDiscoveryEntity statics = (ClusterStaticDiscoveryEntity) cluster("<cluster><discovery><static>"
                + "<node><host>127.0.0.1</host><port>7800</port></node><node><host>127.0.0.1</host><port>7801</port></node>"
                + "</static></discovery></cluster>").getDiscovery();
        // Static nodes keep document order: the first entry has port 7800 and the second 7801.
        assertEquals(List.of(7800, 7801), List.of(statics.getNodes().get(0).getPort(), statics.getNodes().get(1).getPort()));
    }

    @Test
    void withoutClusterSectionTheNodeIsAloneOnLoopback() {
        // Parses an empty node element, with no cluster element at all.
        final ClusterEntity entity = cluster("");
        final ConfigLoader configLoader = new ConfigLoader(new ConfigReader(), entity);
        // With no transport given, the loader is expected to produce a TCP config (the cast fails
        // otherwise), bound to loopback and without TLS.
        final TcpConfig transport = (TcpConfig) configLoader.getTransportConfig();
        assertEquals("127.0.0.1", transport.getBindAddress());
        assertFalse(transport.isTlsEnabled());
        assertInstanceOf(ClusterNoneDiscoveryEntity.class, entity.getDiscovery());
        // the node's settings hold the replica count
        assertEquals(new ConfigReader().getInt("cluster.replica-count"), configLoader.getConfig().getReplicaCount());
    }

    @Test
    void nodeOnUdpWithoutMulticastAnswersItself() throws Exception {
        // A single free port serves as the UDP bind port.
        final int[] port = TestNode.freePorts(1);
        // try-with-resources closes the node even when an assertion fails.
        try (TestNode node = TestNode.start("udp", "<cluster><transport><udp><bind-address>127.0.0.1</bind-address>"
                + "<bind-port>" + port[0] + "</bind-port><multicast-enabled>false</multicast-enabled></udp></transport>"
                + "<discovery><none/></discovery></cluster>", new TestReceivers())) {
            // With discovery none, the only member the node can see is itself.
            node.awaitMembers(1);
            // The bottom protocol of the JGroups stack must be UDP.
            assertInstanceOf(UDP.class, node.service().getChannel().getProtocolStack().getTransport());
            // The node sends to its own id, so the expected client id repeats udp as both the
            // answering node and the sender, around the request key c.
            assertEquals("udp/c/udp", node.service().openQueue(new ClientDataRequest("c"), "udp", ClientSession.class)
                    .transform(new ResponseAwaitingRetry<>(ClientSession.class)).get(10, TimeUnit.SECONDS).getClientId());
        }
    }
}
