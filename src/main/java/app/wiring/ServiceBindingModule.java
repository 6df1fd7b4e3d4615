/*
 * Guice module that wires the metrics and management services. It binds the given MetricRegistry,
 * reuses the NettyMetrics instance from the injector passed in, and binds each gauge, the cache,
 * the statistics and the manager to their providers as eager singletons. A few services are bound
 * directly as eager singletons. Eager singletons are created when the injector is built, so each
 * provider's get runs once at startup and registers its metric then.
 */
package app.wiring;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Injector;
import com.hivemq.bootstrap.ioc.SingletonModule;
import com.hivemq.mbean.MaintenanceActions;

import metrics.MetricsCache;
import metrics.MetricsCollector;
import metrics.NettyMetrics;

import gauges.ChannelGroupMetrics;
import gauges.ConnectionMetrics;
import gauges.HandlerMetrics;

import netty.NettyLifecycle;
import netty.NettyStatistics;

import app.factory.ChannelGroupMetricsProvider;
import app.factory.ConnectionMetricsProvider;
import app.factory.HandlerProvider;
import app.factory.ManagerProvider;
import app.factory.MetricsCacheProvider;
import app.factory.NettyStatisticsProvider;

import management.ManagerImpl;

import startup.ExtensionStarter;

public class ServiceBindingModule extends SingletonModule
{

    private final MetricRegistry metricRegistry;
    private final Injector injector;

    public ServiceBindingModule(final MetricRegistry metricRegistry, final Injector injector)
    {
        super(ServiceBindingModule.class);
        this.metricRegistry = metricRegistry;
        this.injector = injector;
    }

    @Override
    protected void configure()
    {
        // Every provider below receives this one registry, so all the gauges end up registered in
        // the same place.
        bind(MetricRegistry.class).toInstance(metricRegistry);
        // The instance is taken from the injector passed in while this module is being configured,
        // and that same object is bound here, so both injectors share it. That injector must
        // already be able to build NettyMetrics at this point.
        bind(NettyMetrics.class).toInstance(injector.getInstance(NettyMetrics.class));
        // Each provider runs once as the injector is built, so the dependencies it needs, such as
        // HandlerFactory or ChannelGroup, must be bound in this injector.
        bind(HandlerMetrics.class).toProvider(HandlerProvider.class).asEagerSingleton();
        bind(NettyStatistics.class).toProvider(NettyStatisticsProvider.class).asEagerSingleton();
        bind(ChannelGroupMetrics.class).toProvider(ChannelGroupMetricsProvider.class).asEagerSingleton();
        bind(ConnectionMetrics.class).toProvider(ConnectionMetricsProvider.class).asEagerSingleton();
        bind(MetricsCache.class).toProvider(MetricsCacheProvider.class).asEagerSingleton();
        bind(MaintenanceActions.class).asEagerSingleton();
        bind(ManagerImpl.class).toProvider(ManagerProvider.class).asEagerSingleton();
        bind(ExtensionStarter.class).asEagerSingleton();
        bind(MetricsCollector.class).asEagerSingleton();
        bind(NettyLifecycle.class).asEagerSingleton();
    }
}
