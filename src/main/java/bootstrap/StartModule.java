/*
 * Guice module that binds the objects built before the injector exists, which are the settings,
 * the metric registry and the Control Center configuration, as fixed instances. It also maps the
 * node's service interfaces to their implementations, with the Netty metrics and the authenticator
 * registry under LazySingleton. Data import is provided by a method that answers false.
 */
package bootstrap;

import app.controlcenter2.ControlCenterAuthenticatorRegistry;
import app.factory.MetricsProvider;
import app.controlcenter2.ControlCenterService2;
import app.controlcenter2.ControlCenterServiceImpl2;
import app.controlcenter2.DefaultAuthenticatorRegistry;
import backup.BackupManager;
import backup.BackupService;
import com.codahale.metrics.MetricRegistry;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import config.ConfigReader;
import controlcenter.config.ControlCenterConfiguration;
import dataimport.DataImportService;
import license.ExtensionConfig;
import license.FeatureManager;
import metrics.NettyMetrics;

/**
 * Binds what the start reads and creates: the settings, the metric registry and the Control
 * Center's configuration, and the implementations of the node's services.
 */
public class StartModule extends AbstractModule {

    /**
     * Each of these is built by the caller before the injector exists and is bound with
     * toInstance, so every injection point receives this same object.
     */
    private final ConfigReader configReader;
    private final MetricRegistry metricRegistry;
    private final ControlCenterConfiguration controlCenterConfiguration;

    public StartModule(final ConfigReader configReader, final MetricRegistry metricRegistry,
                       final ControlCenterConfiguration controlCenterConfiguration) {
        this.configReader = configReader;
        this.metricRegistry = metricRegistry;
        this.controlCenterConfiguration = controlCenterConfiguration;
    }

    @Override
    protected void configure() {
        bind(ConfigReader.class).toInstance(configReader);
        bind(MetricRegistry.class).toInstance(metricRegistry);
        bind(NettyMetrics.class).toProvider(MetricsProvider.class).in(LazySingleton.class);
        bind(ControlCenterConfiguration.class).toInstance(controlCenterConfiguration);
        // These bindings name no scope here, so Guice creates a new implementation instance for
        // each injection unless the implementation class carries its own scope annotation.
        bind(ControlCenterService2.class).to(ControlCenterServiceImpl2.class);
        bind(ControlCenterAuthenticatorRegistry.class).to(DefaultAuthenticatorRegistry.class).in(LazySingleton.class);
        bind(ExtensionConfig.class).to(FeatureManager.class);
        bind(BackupService.class).to(BackupManager.class);
    }

    /**
     * Nothing in this node imports data, so no import runs.
     */
    @Provides
    DataImportService dataImportService() {
        // The lambda implements the single abstract method of DataImportService. The provider
        // method itself has no scope, so Guice calls it again for each injection.
        return () -> false;
    }
}
