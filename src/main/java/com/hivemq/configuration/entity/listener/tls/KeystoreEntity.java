/*
 * Maps a keystore element to three strings. Every field starts as an empty string, so a missing
 * element reads as empty, never null.
 */
package com.hivemq.configuration.entity.listener.tls;

import annotation.NotNull2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Maps a keystore: the file, its password and the password of its private key.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class KeystoreEntity {

    /**
     * Keeps its empty initial value if `<path>` is absent.
     */
    @NotNull2
    @XmlElement(name = "path", required = true)
    private String path = "";

    @NotNull2
    @XmlElement(name = "password", required = true)
    private String password = "";

    /**
     * Kept apart from the store password, so the key and the store can have different passwords.
     */
    @NotNull2
    @XmlElement(name = "private-key-password", required = true)
    private String privateKeyPassword = "";

    @NotNull2
    public String getPath() {
        return path;
    }

    @NotNull2
    public String getPassword() {
        return password;
    }

    @NotNull2
    public String getPrivateKeyPassword() {
        return privateKeyPassword;
    }
}
