/*
 * Supplies the dropped-message service under its interface type. Each call asks the injected
 * provider for the implementation, which is marked @LazySingleton, so it is created only when
 * first requested.
 */
package app.service;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Gives the Control Center the dropped-message service.
 */
@Singleton
public class MetricsProvider implements Provider<DroppedMessageService> {

    private final Provider<DroppedMessageServiceImpl> service;

    @Inject
    public MetricsProvider(final Provider<DroppedMessageServiceImpl> service) {
        this.service = service;
    }

    public DroppedMessageService getDroppedMessageService() {
        return service.get();
    }

    @Override
    public DroppedMessageService get() {
        return getDroppedMessageService();
    }
}
