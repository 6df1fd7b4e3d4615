/*
 * Maps the <replication> element to a single replica count, read through getReplicaCount.
 */
package com.hivemq.configuration.entity.cluster;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "replication")
@XmlAccessorType(XmlAccessType.NONE)
public class ClusterReplicationEntity {

    //Config items
    @XmlElement(name = "replica-count", defaultValue = "2")
    private int replicaCount = 2;


    /**
     * JAXB creates the object through this no-argument constructor, so the field initializer
     * supplies 2 whenever <replica-count> is absent.
     */
    public ClusterReplicationEntity() {
    }

    public int getReplicaCount() {
        return replicaCount;
    }
}
