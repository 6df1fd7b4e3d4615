/*
 * Maps <tcp-health-check>: an enabled flag, an optional bind address, a bind port and a port
 * range, and an optional external port and external address. Each field keeps its initializer
 * value when its element is absent.
 */
package com.hivemq.configuration.entity.cluster.failuredetection;

import annotation.NotNull2;
import annotation.Nullable2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "tcp-health-check")
@XmlAccessorType(XmlAccessType.NONE)
public class ClusterTcpHealthCheckEntity {

    /**
     * Defaults to true, so the check stays on unless the XML sets false.
     */
    @NotNull2
    @XmlElement(name = "enabled", defaultValue = "true")
    private Boolean enabled = true;

    /**
     * Stays null when <bind-address> is missing, which is why the getter is marked nullable.
     */
    @Nullable2
    @XmlElement(name = "bind-address")
    private String bindAddress = null;

    /**
     * Defaults to 0; getBindPort unboxes it to an int.
     */
    @NotNull2
    @XmlElement(name = "bind-port", defaultValue = "0")
    private Integer bindPort = 0;

    /**
     * Defaults to 50 when <port-range> is absent.
     */
    @NotNull2
    @XmlElement(name = "port-range", defaultValue = "50")
    private Integer portRange = 50;

    /**
     * Defaults to 0 when <external-port> is absent.
     */
    @NotNull2
    @XmlElement(name = "external-port", defaultValue = "0")
    private Integer externalPort = 0;

    @Nullable2
    @XmlElement(name = "external-address")
    private String externalAddress = null;

    public ClusterTcpHealthCheckEntity() {
    }

    public boolean getEnabled() {
        return enabled;
    }

    @Nullable2
    public String getBindAddress() {
        return bindAddress;
    }

    public int getBindPort() {
        return bindPort;
    }

    public int getPortRange() {
        return portRange;
    }

    public int getExternalPort() {
        return externalPort;
    }

    @Nullable2
    public String getExternalAddress() {
        return externalAddress;
    }
}
