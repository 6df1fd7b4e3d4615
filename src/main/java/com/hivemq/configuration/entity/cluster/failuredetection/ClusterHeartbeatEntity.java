package com.hivemq.configuration.entity.cluster.failuredetection;

import annotation.NotNull2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Maps <heartbeat>; enabled by default. Initializers equal the declared defaultValue, so an
 * absent element and the default agree.
 */
@XmlRootElement(name = "heartbeat")
@XmlAccessorType(XmlAccessType.NONE)
public class ClusterHeartbeatEntity {

    @NotNull2
    @XmlElement(name = "enabled", defaultValue = "true")
    private Boolean enabled = true;

    /**
     * Milliseconds between two heartbeats.
     */
    @NotNull2
    @XmlElement(name = "interval", defaultValue = "3000")
    private Integer interval = 3000;

    /**
     * Milliseconds without a heartbeat after which a node is suspected.
     */
    @NotNull2
    @XmlElement(name = "timeout", defaultValue = "9000")
    private Integer timeout = 9000;

    public ClusterHeartbeatEntity() {
    }

    public boolean getEnabled() {
        return enabled;
    }

    public int getInterval() {
        return interval;
    }

    public int getTimeout() {
        return timeout;
    }
}
