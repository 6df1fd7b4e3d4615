/*
 * Empty abstract base extended by each discovery entity subtype; it binds no XML members of its
 * own.
 */
package com.hivemq.configuration.entity.cluster;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.NONE)
public abstract class ClusterDiscoveryEntity {
}
