/*
 * Maps <static> discovery to a list of node entries, each one a host and a port. The list is
 * filled from repeated <node> children and stays empty when none appear.
 */
package com.hivemq.configuration.entity.cluster.discovery;

import annotation.NotNull2;

import com.hivemq.configuration.entity.cluster.ClusterDiscoveryEntity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "static")
@XmlAccessorType(XmlAccessType.NONE)
public class ClusterStaticDiscoveryEntity extends ClusterDiscoveryEntity {

    @NotNull2
    @XmlElementRef
    private List<ClusterStaticDiscoveryNodeEntity> nodes = new ArrayList<>();

    public ClusterStaticDiscoveryEntity() {
    }

    /**
     * Returns the live list, so any change a caller makes to it changes this entity.
     */
    @NotNull2
    public List<ClusterStaticDiscoveryNodeEntity> getNodes() {
        return nodes;
    }

    @XmlRootElement(name = "node")
    @XmlAccessorType(XmlAccessType.NONE)
    public static class ClusterStaticDiscoveryNodeEntity {

        /**
         * If no host is read, host stays the empty string rather than null.
         */
        @XmlElement(name = "host", required = true)
        @NotNull2
        private String host = "";

        /**
         * An int with no initializer, so a missing <port> leaves 0.
         */
        @XmlElement(name = "port", required = true)
        private int port;

        public ClusterStaticDiscoveryNodeEntity() {
        }

        @NotNull2
        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }
    }

}
