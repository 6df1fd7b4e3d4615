package app.brabevex;

import config.ConfigReader;
import controlcenter.config.ControlCenterConfiguration;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Chooses between the in-memory and the no-op metrics on every call to get.
 */
@Singleton
public class DroppedMessageMetricsProvider implements Provider<DroppedMessageMetrics> {

    private final ConfigReader configuration;
    private final ControlCenterConfiguration controlCenterConfiguration;

    private final Provider<DroppedMessageMetricsImpl> inMemoryProvider;
    private final Provider<NoOpDroppedMessageMetrics> noOpProvider;

    @Inject
    public DroppedMessageMetricsProvider(
            final ConfigReader configuration,
            final ControlCenterConfiguration controlCenterConfiguration,
            final Provider<DroppedMessageMetricsImpl> inMemoryProvider,
            final Provider<NoOpDroppedMessageMetrics> noOpProvider) {
        this.configuration = configuration;
        this.controlCenterConfiguration = controlCenterConfiguration;
        this.inMemoryProvider = inMemoryProvider;
        this.noOpProvider = noOpProvider;
    }

    /**
     * The Control Center's state and the flag are read on each call, so the choice is made again
     * every time.
     */
    public DroppedMessageMetrics selectMetrics() {
        final boolean controlCenterEnabled = controlCenterConfiguration.isEnabled();

        // An enabled Control Center alone selects the in-memory store whatever the flag says;
        // otherwise the flag decides.
        if (controlCenterEnabled || configuration.getBoolean("control-center.default.data.store.enabled")) {
            return inMemoryProvider.get();
        }

        return noOpProvider.get();
    }

    @Override
    public DroppedMessageMetrics get() {
        return selectMetrics();
    }
}
