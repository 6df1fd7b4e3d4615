package com.hivemq.bootstrap.ioc;

import com.google.inject.AbstractModule;

/**
 * A module that equals every other module built with the same key, so that Guice installs it only once.
 */
public abstract class SingletonModule extends AbstractModule {

    private final Object key;

    protected SingletonModule(final Object key) {
        this.key = key;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof SingletonModule && key.equals(((SingletonModule) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
