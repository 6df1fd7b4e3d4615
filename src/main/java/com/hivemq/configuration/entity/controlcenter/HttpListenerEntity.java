/*
 * Maps a plain HTTP listener. Each field keeps its initial value when its element is absent.
 */
package com.hivemq.configuration.entity.controlcenter;

import annotation.NotNull2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Maps {@code <http>}: a port and the address it is bound to.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class HttpListenerEntity {

    /**
     * A primitive, so it reads as 0 unless `<port>` sets it.
     */
    @XmlElement(name = "port", required = true)
    private int port;

    /**
     * Stays at the loopback address when `<bind-address>` is missing.
     */
    @NotNull2
    @XmlElement(name = "bind-address", required = true)
    private String bindAddress = "127.0.0.1";

    public int getPort() {
        return port;
    }

    @NotNull2
    public String getBindAddress() {
        return bindAddress;
    }
}
