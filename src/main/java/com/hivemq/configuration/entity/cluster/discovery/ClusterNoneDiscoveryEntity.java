package com.hivemq.configuration.entity.cluster.discovery;

import com.hivemq.configuration.entity.cluster.ClusterDiscoveryEntity;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Maps <none>; the empty propOrder leaves ordering unspecified.
 */
@XmlRootElement(name = "none")
@XmlType(propOrder = {})
public class ClusterNoneDiscoveryEntity extends ClusterDiscoveryEntity {

    // JAXB requires this no-argument constructor to create the instance.
    public ClusterNoneDiscoveryEntity() {
    }

}
