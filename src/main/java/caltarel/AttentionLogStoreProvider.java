/*
 * Hands out the AttentionLogStore to injection by choosing, on every request, between the
 * persistent store and the empty store. Both come from injected providers, and the configuration
 * is read again on each call, so a later request can yield a different implementation.
 */
package caltarel;

import config.ConfigReader;

import controlcenter.config.ControlCenterConfiguration;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

@Singleton
public class AttentionLogStoreProvider implements Provider<AttentionLogStore> {

    private final ConfigReader configService;

    private final ControlCenterConfiguration controlCenterConfiguration;

    private final Provider<PersistentAttentionLogStore> persistentStore;

    private final Provider<EmptyAttentionLogStore> emptyStore;

    @Inject
    public AttentionLogStoreProvider(final ConfigReader configService,
                                     final ControlCenterConfiguration controlCenterConfiguration,
                                     final Provider<PersistentAttentionLogStore> persistentStore,
                                     final Provider<EmptyAttentionLogStore> emptyStore) {

        this.configService = configService;
        this.controlCenterConfiguration = controlCenterConfiguration;
        this.persistentStore = persistentStore;
        this.emptyStore = emptyStore;
    }

    public AttentionLogStore getStore() {

        // Either condition alone selects the persistent store. For example, with the control
        // center disabled but the default data store flag true, the persistent store is still
        // returned; only when both are false is the empty store used.
        if (controlCenterConfiguration.isEnabled() || configService.getBoolean("control-center.default.data.store.enabled")) {
            return persistentStore.get();
        }

        return emptyStore.get();
    }

    @Override
    public AttentionLogStore get() {
        return getStore();
    }
}
