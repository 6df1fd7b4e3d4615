package com.hivemq.configuration.entity.cluster;

import annotation.NotNull2;
import annotation.Nullable2;

import com.hivemq.configuration.entity.cluster.discovery.ClusterBroadcastDiscoveryEntity;
import com.hivemq.configuration.entity.cluster.discovery.ClusterMulticastDiscoveryEntity;
import com.hivemq.configuration.entity.cluster.discovery.ClusterNoneDiscoveryEntity;
import com.hivemq.configuration.entity.cluster.discovery.ClusterPluginDiscoveryEntity;
import com.hivemq.configuration.entity.cluster.discovery.ClusterStaticDiscoveryEntity;
import com.hivemq.configuration.entity.cluster.failuredetection.ClusterFailureDetectionEntity;
import com.hivemq.configuration.entity.cluster.transport.ClusterTcpTransportEntity;
import com.hivemq.configuration.entity.cluster.transport.ClusterUdpTransportEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlElementRefs;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps {@code <cluster>}: one transport ({@code <tcp>} or {@code <udp>} inside {@code <transport>}),
 * one discovery mode inside {@code <discovery>}, failure detection and replication. An absent
 * transport is TCP on 127.0.0.1, an absent discovery is {@code <none>}: the node is a cluster of one.
 */
@XmlRootElement(name = "cluster")
@XmlAccessorType(XmlAccessType.NONE)
public class ClusterEntity {

    /**
     * A list only because JAXB wraps lists alone; the first entry counts.
     */
    @NotNull2
    @XmlElementWrapper(name = "transport")
    @XmlElementRefs({
            @XmlElementRef(type = ClusterTcpTransportEntity.class),
            @XmlElementRef(type = ClusterUdpTransportEntity.class)})
    private List<ClusterTransportEntity> transport = new ArrayList<>();

    @NotNull2
    @XmlElementWrapper(name = "discovery")
    @XmlElementRefs({
            @XmlElementRef(type = ClusterStaticDiscoveryEntity.class),
            @XmlElementRef(type = ClusterMulticastDiscoveryEntity.class),
            @XmlElementRef(type = ClusterBroadcastDiscoveryEntity.class),
            @XmlElementRef(type = ClusterNoneDiscoveryEntity.class),
            @XmlElementRef(type = ClusterPluginDiscoveryEntity.class)})
    private List<ClusterDiscoveryEntity> discovery = new ArrayList<>();

    @NotNull2
    @XmlElementRef(required = false)
    private ClusterFailureDetectionEntity failureDetection = new ClusterFailureDetectionEntity();

    /**
     * Null when absent: the replica count then comes from the node's settings.
     */
    @Nullable2
    @XmlElementRef(required = false)
    private ClusterReplicationEntity replication = null;

    @NotNull2
    public ClusterTransportEntity getTransport() {
        return transport.isEmpty() ? new ClusterTcpTransportEntity() : transport.get(0);
    }

    @NotNull2
    public ClusterDiscoveryEntity getDiscovery() {
        return discovery.isEmpty() ? new ClusterNoneDiscoveryEntity() : discovery.get(0);
    }

    @NotNull2
    public ClusterFailureDetectionEntity getFailureDetection() {
        return failureDetection;
    }

    @Nullable2
    public ClusterReplicationEntity getReplication() {
        return replication;
    }
}
