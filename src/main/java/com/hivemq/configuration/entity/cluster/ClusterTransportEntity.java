/*
 * Holds the settings shared by the cluster transport elements, bound from XML by the subclasses
 * that declare the root element names (tcp, udp). These settings are a bind port and optional bind
 * address, an external port and optional external address, and a nested TLS block. Each field
 * starts at its default, so an element left out of the XML still yields a value through the
 * getters.
 */
package com.hivemq.configuration.entity.cluster;

import annotation.NotNull2;
import annotation.Nullable2;

import com.hivemq.configuration.entity.cluster.transport.ClusterTLSEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;

@XmlAccessorType(XmlAccessType.NONE)
public abstract class ClusterTransportEntity {

    //Config items
    @NotNull2
    @XmlElement(name = "bind-port", defaultValue = "8000")
    private Integer bindPort = 8000;

    /**
     * Stays null when <bind-address> is missing, which is why getBindAddress is marked nullable.
     */
    @Nullable2
    @XmlElement(name = "bind-address")
    private String bindAddress = null;

    /**
     * Defaults to 0 when <external-port> is absent.
     */
    @NotNull2
    @XmlElement(name = "external-port", defaultValue = "0")
    private Integer externalPort = 0;

    @Nullable2
    @XmlElement(name = "external-address")
    private String externalAddress = null;

    @NotNull2
    @XmlElementRef
    private ClusterTLSEntity clusterTLSEntity = new ClusterTLSEntity();

    public ClusterTransportEntity() {
    }

    /**
     * Unboxes the Integer field, giving 8000 unless <bind-port> sets another value.
     */
    public int getBindPort() {
        return bindPort;
    }

    @Nullable2
    public String getBindAddress() {
        return bindAddress;
    }

    public int getExternalPort() {
        return externalPort;
    }

    @Nullable2
    public String getExternalAddress() {
        return externalAddress;
    }

    @NotNull2
    public ClusterTLSEntity getClusterTLSEntity() {
        return clusterTLSEntity;
    }
}
