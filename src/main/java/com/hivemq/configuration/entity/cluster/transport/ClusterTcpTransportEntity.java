/*
 * Maps <tcp> to a transport entity; all its settings, including bind port 8000 and the nested
 * <tls> block, come from ClusterTransportEntity.
 */
package com.hivemq.configuration.entity.cluster.transport;

import com.hivemq.configuration.entity.cluster.ClusterTransportEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "tcp")
@XmlAccessorType(XmlAccessType.NONE)
public class ClusterTcpTransportEntity extends ClusterTransportEntity {

    /**
     * JAXB needs this no-argument constructor to create the element object.
     */
    public ClusterTcpTransportEntity() {
    }

}
