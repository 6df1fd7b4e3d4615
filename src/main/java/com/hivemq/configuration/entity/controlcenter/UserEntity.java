package com.hivemq.configuration.entity.controlcenter;

import annotation.NotNull2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Maps {@code <user>}: a name and the SHA-256 hex of the name followed by the password.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class UserEntity {

    @NotNull2
    @XmlElement(name = "name", required = true)
    private String name = "";

    @NotNull2
    @XmlElement(name = "password", required = true)
    private String password = "";

    @NotNull2
    public String getName() {
        return name;
    }

    @NotNull2
    public String getPassword() {
        return password;
    }
}
