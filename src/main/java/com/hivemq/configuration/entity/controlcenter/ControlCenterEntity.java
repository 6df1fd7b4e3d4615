/*
 * Holds the control center's settings from `<control-center>`. It has no @XmlRootElement, so it is
 * only read as a child of another element. Each field starts with the value used when its element
 * is absent.
 */
package com.hivemq.configuration.entity.controlcenter;

import annotation.NotNull2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps {@code <control-center>}: whether it runs, its listeners, its users and how long an idle
 * session lives.
 */
@XmlAccessorType(XmlAccessType.NONE)
public class ControlCenterEntity {

    /**
     * The initializer matches defaultValue, so an absent `<enabled>` and the declared default
     * agree on true.
     */
    @XmlElement(name = "enabled", defaultValue = "true")
    private boolean enabled = true;

    /**
     * Seconds.
     */
    @XmlElement(name = "session-idle-timeout", defaultValue = "3600")
    private int sessionIdleTimeout = 3600;

    /**
     * Inside the `<listeners>` wrapper, each element's name picks the class. An `<https>` entry
     * becomes an HttpsListenerEntity, a subclass, so one list holds both kinds in file order.
     */
    @NotNull2
    @XmlElementWrapper(name = "listeners")
    @XmlElements({
            @XmlElement(name = "http", type = HttpListenerEntity.class),
            @XmlElement(name = "https", type = HttpsListenerEntity.class)})
    private List<HttpListenerEntity> listeners = new ArrayList<>();

    /**
     * Each `<user>` inside `<users>` adds one entry; without the wrapper the list stays empty.
     */
    @NotNull2
    @XmlElementWrapper(name = "users")
    @XmlElement(name = "user")
    private List<UserEntity> users = new ArrayList<>();

    public boolean isEnabled() {
        return enabled;
    }

    public int getSessionIdleTimeout() {
        return sessionIdleTimeout;
    }

    @NotNull2
    public List<HttpListenerEntity> getListeners() {
        // Returns the field itself, so a change made through the returned list changes this
        // entity.
        return listeners;
    }

    @NotNull2
    public List<UserEntity> getUsers() {
        // Also the field itself, not a copy.
        return users;
    }
}
