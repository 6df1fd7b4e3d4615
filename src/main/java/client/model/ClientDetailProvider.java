/*
 * Hands out the client detail service by asking an injected provider of the implementation on each
 * get call, so the implementation's own scope decides whether instances are shared.
 */
package client.model;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Gives the Control Center the client detail service.
 */
@Singleton
public class ClientDetailProvider implements Provider<ClientDetailService> {

    private final Provider<ClientDetailServiceImpl> service;

    @Inject
    public ClientDetailProvider(final Provider<ClientDetailServiceImpl> service) {
        this.service = service;
    }

    @Override
    public ClientDetailService get() {
        return service.get();
    }
}
