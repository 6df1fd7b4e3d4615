package com.hivemq.configuration.entity.cluster.discovery;

import com.hivemq.configuration.entity.cluster.ClusterDiscoveryEntity;

import javax.xml.bind.annotation.XmlType;

/**
 * No root element name here; the empty propOrder leaves ordering unspecified.
 */
@XmlType(propOrder = {})
public class ClusterNoneDiscoveryEntity extends ClusterDiscoveryEntity {

    public ClusterNoneDiscoveryEntity() {
    }

}
