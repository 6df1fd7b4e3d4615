package caltarel;

import config.ConfigReader;

import controlcenter.config.ControlCenterConfiguration;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Chooses which attention log store callers receive.
 */
@Singleton
public class CaltaRelStoreProvider implements Provider<CaltaRelStore> {

    private final ConfigReader configService;

    private final ControlCenterConfiguration controlCenterConfiguration;

    private final Provider<PersistentCaltaRelStore> persistentStore;

    private final Provider<EmptyCaltaRelStore> emptyStore;

    @Inject
    public CaltaRelStoreProvider(final ConfigReader configService,
                                     final ControlCenterConfiguration controlCenterConfiguration,
                                     final Provider<PersistentCaltaRelStore> persistentStore,
                                     final Provider<EmptyCaltaRelStore> emptyStore) {

        this.configService = configService;
        this.controlCenterConfiguration = controlCenterConfiguration;
        this.persistentStore = persistentStore;
        this.emptyStore = emptyStore;
    }

    public CaltaRelStore getStore() {

        // Either flag turns on persistence. Only when both are off do callers get the empty store,
        // whose entries are null.
        if (controlCenterConfiguration.isEnabled() || configService.getBoolean("control-center.default.data.store.enabled")) {
            return persistentStore.get();
        }

        return emptyStore.get();
    }

    @Override
    public CaltaRelStore get() {
        // Both flags are read again on every call, so a change between calls switches the store
        // returned.
        return getStore();
    }
}
