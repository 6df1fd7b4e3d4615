/*
 * Declares the Guice bindings for the Control Center's executors and services; Guice calls
 * configure once while the injector is created, and binding order here does not matter. Bindings
 * marked asEagerSingleton are built at injector creation, the LazySingleton ones follow that
 * scope, and the unscoped rest are built anew for each injection.
 */
package app.executor;

import app.controlcenter.DefaultNavigationRegistry;
import app.controlcenter.NavigationRegistry;
import app.dashboard2.HomeView;
import app.dashboard2.HomeViewImpl;
import app.brabevex.DroppedMessageMetrics;
import app.brabevex.DroppedMessageMetricsProvider;
import app.sysmessage.AsyncMessageSource;
import app.sysmessage.RemoteAttentionCollector;
import caltarel.AttentionLogStore;
import caltarel.AttentionLogStoreProvider;
import bootstrap.EagerBootstrap;
import service.Service;
import service.ServiceImpl;
import client.model.ClientDetailProvider;
import client.model.ClientDetailService;
import dashboard.DashboardDataSource;
import dashboard.DashboardService;
import dashboard.DashboardSnapshot;
import app.service.DroppedMessageService;
import app.service.MetricsProvider;
import data.DataService;
import data.DataServiceProvider;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.inject.AbstractModule;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

/**
 * Guice bindings for the Control Center executors and services
 *
 */
public class ExecutorModule extends AbstractModule {

    @Override
    protected void configure() {

        bind(EagerBootstrap.class).asEagerSingleton();
        bind(ClientDetailService.class).toProvider(ClientDetailProvider.class).in(LazySingleton.class);

        // Keys combine type and annotation, so the plain and scheduled executors can share
        // BackgroundExecutorQualifier; binding any key twice fails injector creation.
        bind(ListeningExecutorService.class).annotatedWith(BackgroundExecutorQualifier.class).toProvider(ControlCenterExecutorProvider.class).in(LazySingleton.class);
        bind(ListeningScheduledExecutorService.class).annotatedWith(BackgroundExecutorQualifier.class).toProvider(ScheduledExecutorProvider.class).in(LazySingleton.class);
        // The frontend pool gets its own qualifier, so injection points pick it by annotating with
        // BackgroundExecutor.
        bind(ListeningExecutorService.class).annotatedWith(BackgroundExecutor.class).toProvider(FrontendExecutorProvider.class).in(LazySingleton.class);

        // Both interfaces resolve to DashboardService, each through its own scoped binding.
        bind(DashboardSnapshot.class).to(DashboardService.class).in(LazySingleton.class);
        bind(DashboardDataSource.class).to(DashboardService.class).in(LazySingleton.class);
        // Eager provider bindings run the provider's get while the injector is being created, so a
        // failure there stops startup.
        bind(DataService.class).toProvider(DataServiceProvider.class).asEagerSingleton();
        bind(AttentionLogStore.class).toProvider(AttentionLogStoreProvider.class).asEagerSingleton();
        bind(AsyncMessageSource.class).to(RemoteAttentionCollector.class).in(LazySingleton.class);
        bind(DroppedMessageService.class).toProvider(MetricsProvider.class).in(LazySingleton.class);
        bind(DroppedMessageMetrics.class).toProvider(DroppedMessageMetricsProvider.class).asEagerSingleton();

        // One registry, shared by the side menu, the navigator and the Control Center service.
        bind(NavigationRegistry.class).to(DefaultNavigationRegistry.class).in(LazySingleton.class);

        // Unscoped, so each injection of HomeView receives a new HomeViewImpl.
        bind(HomeView.class).to(HomeViewImpl.class);
        bind(Service.class).to(ServiceImpl.class).asEagerSingleton();
    }
}
