/*
 * Maps the nested <tls> block of a cluster transport. It holds an enabled flag, a server keystore,
 * a client authentication keystore and two truststores, a handshake timeout, a client
 * authentication mode, and optional protocol and cipher-suite lists. Each field starts at a
 * default, so a missing child element yields an empty or default value instead of null. The
 * keystore, truststore and authentication mode types come from the listener tls package.
 */
package com.hivemq.configuration.entity.cluster.transport;

import annotation.NotNull2;

import com.hivemq.configuration.entity.listener.tls.ClientAuthenticationModeEntity;
import com.hivemq.configuration.entity.listener.tls.KeystoreEntity;
import com.hivemq.configuration.entity.listener.tls.TruststoreEntity;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "tls")
@XmlAccessorType(XmlAccessType.NONE)
public class ClusterTLSEntity {

    /**
     * TLS stays off unless <enabled> is given as true; required marks the element as mandatory in
     * the schema mapping.
     */
    @XmlElement(name = "enabled", defaultValue = "false", required = true)
    private boolean enabled = false;

    /**
     * A fresh KeystoreEntity is kept when <server-keystore> is missing.
     */
    @NotNull2
    @XmlElement(name = "server-keystore", required = true)
    private KeystoreEntity serverKeystore = new KeystoreEntity();

    @NotNull2
    @XmlElement(name = "client-certificate-truststore")
    private TruststoreEntity clientCertificateTruststore = new TruststoreEntity();

    /**
     * Bound from <client-authentication-keystore>, separately from the server keystore; it
     * defaults to a fresh KeystoreEntity.
     */
    @NotNull2
    @XmlElement(name = "client-authentication-keystore")
    private KeystoreEntity clientAuthentificationKeystore = new KeystoreEntity();

    @NotNull2
    @XmlElement(name = "server-certificate-truststore")
    private TruststoreEntity serverCertificateTruststore = new TruststoreEntity();

    /**
     * Defaults to 10000 when <handshake-timeout> is missing; getHandshakeTimeout unboxes it.
     */
    @NotNull2
    @XmlElement(name = "handshake-timeout", defaultValue = "10000")
    private Integer handshakeTimeout = 10000;

    /**
     * Parsed into the enum from the element text; stays NONE when the element is absent.
     */
    @NotNull2
    @XmlElement(name = "client-authentication-mode", defaultValue = "NONE")
    private ClientAuthenticationModeEntity clientAuthMode = ClientAuthenticationModeEntity.NONE;

    @NotNull2
    @XmlElementWrapper(name = "protocols")
    @XmlElement(name = "protocol")
    private List<String> protocols = new ArrayList<>();

    /**
     * Same wrapped layout as protocols: <cipher-suites> holds repeated <cipher-suite> entries, and
     * the list stays empty when the wrapper is missing.
     */
    @NotNull2
    @XmlElementWrapper(name = "cipher-suites")
    @XmlElement(name = "cipher-suite")
    private List<String> cipherSuites = new ArrayList<>();

    public ClusterTLSEntity() {
    }

    @NotNull2
    public KeystoreEntity getServerKeystore() {
        return serverKeystore;
    }

    @NotNull2
    public TruststoreEntity getClientCertificateTruststore() {
        return clientCertificateTruststore;
    }

    @NotNull2
    public KeystoreEntity getClientAuthentificationKeystore() {
        return clientAuthentificationKeystore;
    }

    @NotNull2
    public TruststoreEntity getServerCertificateTruststore() {
        return serverCertificateTruststore;
    }

    public int getHandshakeTimeout() {
        return handshakeTimeout;
    }

    @NotNull2
    public ClientAuthenticationModeEntity getClientAuthMode() {
        return clientAuthMode;
    }

    /**
     * Returns the live list, so edits by a caller change this entity.
     */
    @NotNull2
    public List<String> getProtocols() {
        return protocols;
    }

    /**
     * Returns the live list, shared with the entity like getProtocols.
     */
    @NotNull2
    public List<String> getCipherSuites() {
        return cipherSuites;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
