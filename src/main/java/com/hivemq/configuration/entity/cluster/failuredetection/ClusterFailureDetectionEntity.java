/*
 * Groups the two failure-detection settings, a TCP health check and a heartbeat, under
 * <failure-detection>.
 */
package com.hivemq.configuration.entity.cluster.failuredetection;

import annotation.NotNull2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "failure-detection")
@XmlAccessorType(XmlAccessType.NONE)
public class ClusterFailureDetectionEntity {

    /**
     * Both children are optional; when an element is missing, the default-constructed entity
     * created here stays in place, which matches the non-null getters.
     */
    @NotNull2
    @XmlElementRef(required = false)
    private ClusterTcpHealthCheckEntity healthCheck = new ClusterTcpHealthCheckEntity();

    @NotNull2
    @XmlElementRef(required = false)
    private ClusterHeartbeatEntity heartbeat = new ClusterHeartbeatEntity();

    public ClusterFailureDetectionEntity() {
    }

    @NotNull2
    public ClusterTcpHealthCheckEntity getHealthCheck() {
        return healthCheck;
    }

    @NotNull2
    public ClusterHeartbeatEntity getHeartbeat() {
        return heartbeat;
    }
}
