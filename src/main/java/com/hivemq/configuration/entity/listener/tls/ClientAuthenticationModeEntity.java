package com.hivemq.configuration.entity.listener.tls;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;

/**
 * Whether a TLS server asks its clients for a certificate.
 */
@XmlEnum
public enum ClientAuthenticationModeEntity {
    @XmlEnumValue("NONE") NONE,
    @XmlEnumValue("OPTIONAL") OPTIONAL,
    @XmlEnumValue("REQUIRED") REQUIRED
}
