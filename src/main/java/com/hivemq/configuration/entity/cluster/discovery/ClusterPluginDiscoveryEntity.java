/*
 * Maps an empty <extension> discovery element to a discovery subtype that has no settings.
 */
package com.hivemq.configuration.entity.cluster.discovery;

import com.hivemq.configuration.entity.cluster.ClusterDiscoveryEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "extension")
@XmlAccessorType(XmlAccessType.NONE)
public class ClusterPluginDiscoveryEntity extends ClusterDiscoveryEntity {

    /**
     * JAXB needs this no-argument constructor to create the element object.
     */
    public ClusterPluginDiscoveryEntity() {
    }
}
