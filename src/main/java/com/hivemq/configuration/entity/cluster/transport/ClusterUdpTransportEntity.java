/*
 * Maps <udp> transport settings. It takes the shared bind, external and TLS fields from
 * ClusterTransportEntity and adds multicast options, each with a default.
 */
package com.hivemq.configuration.entity.cluster.transport;

import annotation.NotNull2;

import com.hivemq.configuration.entity.cluster.ClusterTransportEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "udp")
@XmlAccessorType(XmlAccessType.NONE)
public class ClusterUdpTransportEntity extends ClusterTransportEntity {

    /**
     * Multicast is on by default and stays on unless <multicast-enabled> is false.
     */
    @NotNull2
    @XmlElement(name = "multicast-enabled", defaultValue = "true")
    private Boolean multicastEnabled = true;

    /**
     * Defaults to 45588 when <multicast-port> is absent.
     */
    @NotNull2
    @XmlElement(name = "multicast-port", defaultValue = "45588")
    private Integer multicastPort = 45588;

    @NotNull2
    @XmlElement(name = "multicast-address", defaultValue = "228.8.8.8")
    private String multicastAddress = "228.8.8.8";

    public ClusterUdpTransportEntity() {
    }

    /**
     * Returns the boxed Boolean rather than a primitive, unlike the int and boolean getters
     * elsewhere.
     */
    @NotNull2
    public Boolean isMulticastEnabled() {
        return multicastEnabled;
    }

    /**
     * Returns the boxed Integer as stored, without unboxing.
     */
    @NotNull2
    public Integer getMulticastPort() {
        return multicastPort;
    }

    @NotNull2
    public String getMulticastAddress() {
        return multicastAddress;
    }
}
