/*
 * Builds the JGroups protocol stack bottom first: a UDP or TCP transport from the loaded transport
 * settings, a discovery protocol chosen by the class of the discovery entity, MERGE3, FD_SOCK and
 * FD_ALL when their failure-detection settings enable them, then a fixed list of protocols above
 * them. start makes a channel named with this node's id, wraps it in a dispatcher that dispatches
 * asynchronously to ClusterRequestAdapter, and hands both to the ClusterCommunicationService,
 * which connects. A failed join closes the channel and throws; a successful one registers gauges
 * for each protocol of the live stack and logs the physical address. stop closes whatever channel
 * the service holds.
 */
package app.cluster.transport;

import app.metrics.BarrierMetrics;
import app.metrics.DiscoveryMetrics;
import app.metrics.FdAllMetrics;
import app.metrics.FdMetrics;
import app.metrics.FdSockMetrics;
import app.metrics.Frag2Metrics;
import app.metrics.GmsMetrics;
import app.metrics.Merge3Metrics;
import app.metrics.MfcMetrics;
import app.metrics.Nakack2Metrics;
import app.metrics.StableMetrics;
import app.metrics.StateTransferMetrics;
import app.metrics.TransportMetrics;
import app.metrics.UfcMetrics;
import app.metrics.Unicast3Metrics;
import com.codahale.metrics.MetricRegistry;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.configuration.entity.cluster.ClusterDiscoveryEntity;
import com.hivemq.configuration.entity.cluster.ClusterEntity;
import com.hivemq.configuration.entity.cluster.discovery.ClusterBroadcastDiscoveryEntity;
import com.hivemq.configuration.entity.cluster.discovery.ClusterMulticastDiscoveryEntity;
import com.hivemq.configuration.entity.cluster.discovery.ClusterStaticDiscoveryEntity;
import com.hivemq.configuration.entity.cluster.failuredetection.ClusterFailureDetectionEntity;
import com.hivemq.configuration.entity.cluster.failuredetection.ClusterTcpHealthCheckEntity;
import config.ClusterConfiguration;
import config.ConfigLoader;
import exceptions.ClusterTransportException;
import org.jgroups.Event;
import org.jgroups.JChannel;
import org.jgroups.blocks.MessageDispatcher;
import org.jgroups.protocols.BARRIER;
import org.jgroups.protocols.BPING;
import org.jgroups.protocols.Discovery;
import org.jgroups.protocols.FD;
import org.jgroups.protocols.FD_ALL;
import org.jgroups.protocols.FD_SOCK;
import org.jgroups.protocols.FRAG2;
import org.jgroups.protocols.MERGE3;
import org.jgroups.protocols.MFC;
import org.jgroups.protocols.MPING;
import org.jgroups.protocols.TCP;
import org.jgroups.protocols.TCPPING;
import org.jgroups.protocols.TP;
import org.jgroups.protocols.UDP;
import org.jgroups.protocols.UFC;
import org.jgroups.protocols.UNICAST3;
import org.jgroups.protocols.pbcast.GMS;
import org.jgroups.protocols.pbcast.NAKACK2;
import org.jgroups.protocols.pbcast.STABLE;
import org.jgroups.protocols.pbcast.STATE_TRANSFER;
import org.jgroups.stack.Protocol;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import transport.TransportConfig;
import udp.UdpConfig;

import javax.inject.Inject;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Joins this node to its cluster: builds the JGroups protocol stack that the {@code <cluster>}
 * configuration describes (transport, discovery, failure detection, then the fixed protocols
 * above them), the channel with this node's id as its address, and the dispatcher that hands
 * requests to {@link ClusterRequestAdapter}; connects it through the
 * {@link ClusterCommunicationService} and registers the gauges of each protocol.
 */
@LazySingleton
public class ClusterStart implements ClusterInitializer {

    private static final Logger log = LoggerFactory.getLogger(ClusterStart.class);

    /**
     * Supplies discovery and failure-detection settings; transport settings come from configLoader
     * instead.
     */
    private final ClusterEntity clusterEntity;
    private final ConfigLoader configLoader;
    private final ClusterConfiguration clusterConfiguration;
    /**
     * Added to the channel in start before connect.
     */
    private final ClusterIdAddressGenerator addressGenerator;
    /**
     * Used only when the transport is TCP.
     */
    private final ClusterSocketFactoryProvider socketFactoryProvider;
    /**
     * Owns the channel once start has run; stop reads it back from here.
     */
    private final ClusterCommunicationService communicationService;
    private final ClusterRequestAdapter requestAdapter;
    private final MetricRegistry metricRegistry;

    @Inject
    public ClusterStart(final ClusterEntity clusterEntity, final ConfigLoader configLoader,
                        final ClusterConfiguration clusterConfiguration, final ClusterIdAddressGenerator addressGenerator,
                        final ClusterSocketFactoryProvider socketFactoryProvider,
                        final ClusterCommunicationService communicationService, final ClusterRequestAdapter requestAdapter,
                        final MetricRegistry metricRegistry) {
        this.clusterEntity = clusterEntity;
        this.configLoader = configLoader;
        this.clusterConfiguration = clusterConfiguration;
        this.addressGenerator = addressGenerator;
        this.socketFactoryProvider = socketFactoryProvider;
        this.communicationService = communicationService;
        this.requestAdapter = requestAdapter;
        this.metricRegistry = metricRegistry;
    }

    /**
     * @throws ClusterTransportException if the node cannot join.
     */
    public void start() throws Exception {
        final JChannel channel = new JChannel(protocols()).addAddressGenerator(addressGenerator)
                .name(clusterConfiguration.getNodeId());
        // Asynchronous dispatching is required: ClusterRequestAdapter's synchronous handle throws,
        // and the asynchronous one answers later through the Response it gets.
        final MessageDispatcher dispatcher = new MessageDispatcher(channel, requestAdapter).asyncDispatching(true);
        // This object is passed as the service's ClusterInitializer.
        communicationService.initialize(this, dispatcher);
        communicationService.connect();
        // The channel is closed before throwing so a failed join leaves no open channel behind.
        if (!communicationService.isConnected()) {
            channel.close();
            throw new ClusterTransportException();
        }
        // Gauges come from the protocol instances of the live stack and are registered only after
        // a successful join.
        registerMetrics(channel.getProtocolStack().getProtocols());
        // GET_PHYSICAL_ADDRESS sent down the stack asks the transport for the physical address
        // behind the channel's address.
        log.info("Node {} joined the cluster at {}.", clusterConfiguration.getNodeId(),
                channel.down(new Event(Event.GET_PHYSICAL_ADDRESS, channel.getAddress())));
    }

    /**
     * Leaves the cluster and closes the channel.
     */
    public void stop() {
        final JChannel channel = communicationService.getChannel();
        // With no channel in the service, stop does nothing.
        if (channel != null) {
            channel.close();
        }
    }

    /**
     * @return the protocols, bottom to top.
     */
    private List<Protocol> protocols() throws UnknownHostException {
        // The transport settings decide UDP versus TCP, give the health check its fallback bind
        // address and set NAKACK2's retransmission mode.
        final TransportConfig transport = configLoader.getTransportConfig();
        final ClusterFailureDetectionEntity failureDetection = clusterEntity.getFailureDetection();
        final List<Protocol> protocols = new ArrayList<>();
        // JGroups takes the list bottom first, so the transport must be the first element.
        protocols.add(transport(transport));
        protocols.add(discovery(clusterEntity.getDiscovery()));
        protocols.add(new MERGE3());
        if (failureDetection.getHealthCheck().getEnabled()) {
            // FD_SOCK is added only when the TCP health check is enabled.
            protocols.add(healthCheck(failureDetection.getHealthCheck(), transport));
        }
        if (failureDetection.getHeartbeat().getEnabled()) {
            // The casts make the values Long rather than Integer for the named properties.
            protocols.add(new FD_ALL()
                    .setValue("interval", (long) failureDetection.getHeartbeat().getInterval())
                    .setValue("timeout", (long) failureDetection.getHeartbeat().getTimeout()));
        }
        protocols.add(new BARRIER());
        // Lost messages are sent again to their one receiver unless the transport multicasts.
        protocols.add(new NAKACK2().setValue("use_mcast_xmit", transport instanceof UdpConfig && ((UdpConfig) transport).isMulticastEnabled()));
        protocols.add(new UNICAST3());
        protocols.add(new STABLE());
        // print_local_addr is off because start logs the address itself once joined.
        protocols.add(new GMS().setMembershipChangePolicy(new ClusterMembershipChangePolicy()).setValue("print_local_addr", false));
        protocols.add(new UFC());
        protocols.add(new MFC());
        protocols.add(new FRAG2());
        protocols.add(new STATE_TRANSFER());
        return protocols;
    }

    /**
     * Host names are resolved here; an unknown host throws UnknownHostException, which leaves
     * start before any channel exists.
     */
    private TP transport(final TransportConfig config) throws UnknownHostException {
        final TP transport;
        if (config instanceof UdpConfig) {
            final UdpConfig udp = (UdpConfig) config;
            // Any UdpConfig gets a multicast address and port, even with multicasting off.
            transport = new UDP().setMulticasting(udp.isMulticastEnabled())
                    .setMulticastAddress(InetAddress.getByName(udp.getMulticastAddress()))
                    .setMulticastPort(udp.getMulticastPort());
        } else {
            // Only TCP gets the socket factory from the provider.
            transport = new TCP();
            transport.setSocketFactory(socketFactoryProvider.getSocketFactory());
        }
        // Bind address and port apply to both transports.
        transport.setBindAddress(InetAddress.getByName(config.getBindAddress())).setBindPort(config.getBindPort());
        // External address and port are set only when given; a port of 0 or less leaves the
        // transport's own setting.
        if (config.getExternalAddress() != null) {
            transport.setValue("external_addr", InetAddress.getByName(config.getExternalAddress()));
        }
        if (config.getExternalPort() > 0) {
            transport.setValue("external_port", config.getExternalPort());
        }
        // no probe socket on a multicast address
        transport.setDiagnosticsEnabled(false);
        final String nodeId = clusterConfiguration.getNodeId();
        // Three factories, one each for the transport's own threads, its thread pool and its
        // internal pool, each with its own name prefix and the node id.
        transport.setThreadFactory(new ClusterThreadFactory("cluster-", true, nodeId));
        transport.setThreadPoolThreadFactory(new ClusterThreadFactory("cluster-pool-", true, nodeId));
        transport.setInternalThreadPoolThreadFactory(new ClusterThreadFactory("cluster-internal-", true, nodeId));
        return transport;
    }

    /**
     * static: the listed nodes, at exactly their ports; multicast and broadcast: whoever answers;
     * none and extension: nobody, so the node stays alone until another finds it.
     */
    private Discovery discovery(final ClusterDiscoveryEntity entity) {
        if (entity instanceof ClusterStaticDiscoveryEntity) {
            final List<InetSocketAddress> hosts = new ArrayList<>();
            for (final ClusterStaticDiscoveryEntity.ClusterStaticDiscoveryNodeEntity node : ((ClusterStaticDiscoveryEntity) entity).getNodes()) {
                // InetSocketAddress tries to resolve the host when created; a host that cannot be
                // resolved is kept as an unresolved address.
                hosts.add(new InetSocketAddress(node.getHost(), node.getPort()));
            }
            // Port range 0 makes TCPPING probe only the listed port; a range of 1 would also try
            // the port after it.
            return new TCPPING().setInitialHosts(hosts).setPortRange(0);
        }
        if (entity instanceof ClusterMulticastDiscoveryEntity) {
            return new MPING();
        }
        if (entity instanceof ClusterBroadcastDiscoveryEntity) {
            final ClusterBroadcastDiscoveryEntity broadcast = (ClusterBroadcastDiscoveryEntity) entity;
            // The configured broadcast port goes into BPING's bind port.
            final BPING bping = new BPING().setValue("dest", broadcast.getBroadcastAddress())
                    .setValue("port_range", broadcast.getPortRange());
            bping.setBindPort(broadcast.getPort());
            return bping;
        }
        // Any other entity type, including none and extension, falls back to ClusterDiscovery.
        return new ClusterDiscovery();
    }

    private FD_SOCK healthCheck(final ClusterTcpHealthCheckEntity entity, final TransportConfig transport) throws UnknownHostException {
        final FD_SOCK healthCheck = new FD_SOCK()
                .setValue("bind_addr", InetAddress.getByName(entity.getBindAddress() != null ? entity.getBindAddress() : transport.getBindAddress()))
                .setValue("start_port", entity.getBindPort())
                .setValue("port_range", entity.getPortRange());
        if (entity.getExternalAddress() != null) {
            healthCheck.setValue("external_addr", InetAddress.getByName(entity.getExternalAddress()));
        }
        if (entity.getExternalPort() > 0) {
            healthCheck.setValue("external_port", entity.getExternalPort());
        }
        return healthCheck;
    }

    private void registerMetrics(final List<Protocol> protocols) {
        // TP covers both UDP and TCP, and Discovery every discovery protocol built above; a
        // protocol matching no branch gets no gauges.
        for (final Protocol protocol : protocols) {
            if (protocol instanceof TP) {
                TransportMetrics.registerTransportMetrics(metricRegistry, (TP) protocol);
            } else if (protocol instanceof Discovery) {
                DiscoveryMetrics.registerDiscoveryMetrics(metricRegistry, (Discovery) protocol);
            } else if (protocol instanceof MERGE3) {
                Merge3Metrics.registerMetrics(metricRegistry, (MERGE3) protocol);
            } else if (protocol instanceof FD_SOCK) {
                FdSockMetrics.registerFdSockMetrics(metricRegistry, (FD_SOCK) protocol);
            } else if (protocol instanceof FD_ALL) {
                FdAllMetrics.registerFdAllMetrics(metricRegistry, (FD_ALL) protocol);
            } else if (protocol instanceof FD) {
                FdMetrics.registerFdMetrics(metricRegistry, (FD) protocol);
            } else if (protocol instanceof BARRIER) {
                BarrierMetrics.registerMetrics(metricRegistry, (BARRIER) protocol);
            } else if (protocol instanceof NAKACK2) {
                Nakack2Metrics.registerMetrics(metricRegistry, (NAKACK2) protocol);
            } else if (protocol instanceof UNICAST3) {
                Unicast3Metrics.registerMetrics(metricRegistry, (UNICAST3) protocol);
            } else if (protocol instanceof STABLE) {
                StableMetrics.registerMetrics(metricRegistry, (STABLE) protocol);
            } else if (protocol instanceof GMS) {
                GmsMetrics.registerGmsMetrics(metricRegistry, (GMS) protocol);
            } else if (protocol instanceof UFC) {
                UfcMetrics.registerMetrics(metricRegistry, (UFC) protocol);
            } else if (protocol instanceof MFC) {
                MfcMetrics.registerMetrics(metricRegistry, (MFC) protocol);
            } else if (protocol instanceof FRAG2) {
                Frag2Metrics.registerFrag2Metrics(metricRegistry, (FRAG2) protocol);
            } else if (protocol instanceof STATE_TRANSFER) {
                StateTransferMetrics.registerStateTransferMetrics(metricRegistry, (STATE_TRANSFER) protocol);
            }
        }
    }
}
