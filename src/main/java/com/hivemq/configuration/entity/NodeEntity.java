/*
 * Maps the root `<node>` element to its two sections, control center and cluster. With
 * XmlAccessType.NONE, only annotated members are bound.
 */
package com.hivemq.configuration.entity;

import annotation.NotNull2;
import com.hivemq.configuration.entity.cluster.ClusterEntity;
import com.hivemq.configuration.entity.controlcenter.ControlCenterEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Maps a node's configuration file, {@code <node>}.
 */
@XmlRootElement(name = "node")
@XmlAccessorType(XmlAccessType.NONE)
public class NodeEntity {

    /**
     * Starts as a default section, so a file without `<control-center>` still yields a usable
     * object rather than null.
     */
    @NotNull2
    @XmlElement(name = "control-center")
    private ControlCenterEntity controlCenter = new ControlCenterEntity();

    /**
     * Likewise, a file without `<cluster>` leaves a default ClusterEntity, which means a
     * single-node cluster.
     */
    @NotNull2
    @XmlElement(name = "cluster")
    private ClusterEntity cluster = new ClusterEntity();

    @NotNull2
    public ControlCenterEntity getControlCenter() {
        return controlCenter;
    }

    @NotNull2
    public ClusterEntity getCluster() {
        return cluster;
    }
}
