package com.hivemq.bootstrap.ioc.lazysingleton;

import com.google.inject.Scopes;
import com.hivemq.bootstrap.ioc.SingletonModule;

/**
 * Binds {@link LazySingleton} to singleton semantics; installed once however many modules install it.
 */
public class LazySingletonModule extends SingletonModule {

    public LazySingletonModule() {
        super(LazySingletonModule.class);
    }

    @Override
    protected void configure() {
        bindScope(LazySingleton.class, Scopes.SINGLETON);
    }
}
