/*
 * Extends HttpListenerEntity, so it inherits port and bind address and can sit in the same
 * listener list as plain HTTP entries. Only the TLS parts are added here.
 */
package com.hivemq.configuration.entity.controlcenter;

import annotation.NotNull2;
import com.hivemq.configuration.entity.listener.tls.KeystoreEntity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps {@code <https>}: an HTTP listener with the keystore of its TLS server and, optionally, the
 * protocols and cipher suites it allows.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class HttpsListenerEntity extends HttpListenerEntity {

    /**
     * Without `<keystore>`, this default instance keeps the empty path and passwords set by
     * KeystoreEntity's initializers.
     */
    @NotNull2
    @XmlElement(name = "keystore", required = true)
    private KeystoreEntity keystore = new KeystoreEntity();

    /**
     * Each `<protocol>` inside `<protocols>` adds one string as written; no names are checked
     * here, and an absent wrapper leaves the list empty.
     */
    @NotNull2
    @XmlElementWrapper(name = "protocols")
    @XmlElement(name = "protocol")
    private List<String> protocols = new ArrayList<>();

    /**
     * Works the same way for each `<cipher-suite>` inside `<cipher-suites>`.
     */
    @NotNull2
    @XmlElementWrapper(name = "cipher-suites")
    @XmlElement(name = "cipher-suite")
    private List<String> cipherSuites = new ArrayList<>();

    @NotNull2
    public KeystoreEntity getKeystore() {
        return keystore;
    }

    @NotNull2
    public List<String> getProtocols() {
        // Returns the field itself, not a copy.
        return protocols;
    }

    @NotNull2
    public List<String> getCipherSuites() {
        return cipherSuites;
    }
}
