package app.core;

import app.futures.AbstractFutureUtils;
import app.futures.FutureUtils;
import app.futures.GuavaFutureUtils;
import app.providers.ReplicationExecutorProvider;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.matcher.Matchers;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingletonModule;
import config.ClusterConfiguration;
import core.RequestReceiverModule;
import qualifier.PersistenceExecutor;
import qualifier.QueryExecutorQualifier;
import qualifier.ViewChangeExecutor;
import qualifiers.CallbackQualifier;
import util.StringHelper;

import java.util.concurrent.Executors;

/**
 * The shared ground of a node: the lazy singleton scope, {@code @PostConstruct} calls, the future
 * helpers, the executors of the cluster layer and the request receivers.
 */
public class CoreModule extends AbstractModule {

    @Override
    protected void configure() {
        install(new LazySingletonModule());
        install(new RequestReceiverModule());
        bindListener(Matchers.any(), new PostConstructListener());
        bind(AbstractFutureUtils.class).to(GuavaFutureUtils.class);
        requestStaticInjection(FutureUtils.class);
        bind(ListeningScheduledExecutorService.class).annotatedWith(PersistenceExecutor.class).toProvider(PersistenceExecutorProvider.class);
        bind(ListeningExecutorService.class).annotatedWith(ViewChangeExecutor.class).toProvider(ViewChangeExecutorProvider.class);
        bind(ListeningExecutorService.class).annotatedWith(QueryExecutorQualifier.class).toProvider(ReplicationExecutorProvider.class);
    }

    /**
     * Runs callbacks and replication requests; the node id after the comma of the thread names tells
     * apart the threads of nodes in one JVM.
     */
    @Provides
    @LazySingleton
    @CallbackQualifier
    ListeningExecutorService callbackExecutor(final ClusterConfiguration clusterConfiguration) {
        return MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(
                StringHelper.threadFactory("callback-executor-%d," + clusterConfiguration.getNodeId())));
    }
}
