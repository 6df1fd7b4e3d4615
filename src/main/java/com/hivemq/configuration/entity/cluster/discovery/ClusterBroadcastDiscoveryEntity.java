/*
 * Maps <broadcast> discovery settings: a port, a broadcast address and a port range. Each has a
 * default that the field initializer keeps when its element is missing.
 */
package com.hivemq.configuration.entity.cluster.discovery;

import annotation.NotNull2;

import com.hivemq.configuration.entity.cluster.ClusterDiscoveryEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "broadcast")
@XmlAccessorType(XmlAccessType.NONE)
public class ClusterBroadcastDiscoveryEntity extends ClusterDiscoveryEntity {

    //Config items
    @NotNull2
    @XmlElement(name = "port", defaultValue = "8555")
    private Integer port = 8555;

    @NotNull2
    @XmlElement(name = "broadcast-address", defaultValue = "255.255.255.255")
    private String broadcastAddress = "255.255.255.255";

    /**
     * Defaults to 5 when <port-range> is absent.
     */
    @NotNull2
    @XmlElement(name = "port-range", defaultValue = "5")
    private Integer portRange = 5;

    public ClusterBroadcastDiscoveryEntity() {
    }

    /**
     * The int getters unbox the Integer fields.
     */
    public int getPort() {
        return port;
    }

    @NotNull2
    public String getBroadcastAddress() {
        return broadcastAddress;
    }

    public int getPortRange() {
        return portRange;
    }
}
