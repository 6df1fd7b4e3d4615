/*
 * Creates NettyStatistics over the MetricRegistry and the child event loop group from
 * NettyConfiguration, then starts it before returning it. get delegates to createStatistics.
 */
package app.factory;

import com.codahale.metrics.MetricRegistry;
import com.hivemq.bootstrap.netty.NettyConfiguration;

import netty.NettyStatistics;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

public class NettyStatisticsProvider implements Provider<NettyStatistics>
{

    private final MetricRegistry metricRegistry;
    private final NettyConfiguration nettyConfiguration;


    @Inject
    public NettyStatisticsProvider(MetricRegistry metricRegistry, NettyConfiguration nettyConfiguration)
    {
        this.metricRegistry = metricRegistry;
        this.nettyConfiguration = nettyConfiguration;
    }

    @Singleton
    public NettyStatistics createStatistics()
    {
        final NettyStatistics statistics = new NettyStatistics(metricRegistry, nettyConfiguration.getChildEventLoopGroup());
        // Started before it is returned, so the injector hands out a running instance. A second
        // call would build and start another one.
        statistics.start();
        return statistics;
    }

    @Singleton
    @Override
    public NettyStatistics get()
    {
        return createStatistics();
    }
}
