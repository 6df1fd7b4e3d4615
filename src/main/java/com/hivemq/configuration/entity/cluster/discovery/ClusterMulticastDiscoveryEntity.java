/*
 * Maps an empty <multicast> element to a discovery entity subtype that has no settings of its own.
 */
package com.hivemq.configuration.entity.cluster.discovery;

import com.hivemq.configuration.entity.cluster.ClusterDiscoveryEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "multicast")
@XmlAccessorType(XmlAccessType.NONE)
public class ClusterMulticastDiscoveryEntity extends ClusterDiscoveryEntity {

    /**
     * JAXB needs this no-argument constructor to create the element object.
     */
    public ClusterMulticastDiscoveryEntity() {
    }

}
