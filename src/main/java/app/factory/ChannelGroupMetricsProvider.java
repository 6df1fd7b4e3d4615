/*
 * Builds a ChannelGroupMetrics gauge over the injected Netty channel group and registers it in the
 * MetricRegistry under the CHANNEL_GROUP_METRICS name before returning it. get just delegates to
 * createChannelGroupMetrics.
 */
package app.factory;

import com.codahale.metrics.MetricRegistry;

import metrics.MetricNames;

import gauges.ChannelGroupMetrics;

import io.netty.channel.group.ChannelGroup;

import javax.inject.Inject;
import javax.inject.Provider;

public class ChannelGroupMetricsProvider implements Provider<ChannelGroupMetrics>
{
    private final MetricRegistry metricRegistry;
    private final ChannelGroup channelGroup;

    @Inject
    public ChannelGroupMetricsProvider(final MetricRegistry metricRegistry, final ChannelGroup channelGroup)
    {
        this.metricRegistry = metricRegistry;
        this.channelGroup = channelGroup;
    }

    public ChannelGroupMetrics createChannelGroupMetrics()
    {
        final ChannelGroupMetrics channelGroupSize = new ChannelGroupMetrics(channelGroup);
        // MetricRegistry.register throws IllegalArgumentException when the name is already taken,
        // and each call builds a new gauge. The eager-singleton binding in ServiceBindingModule
        // makes only one call.
        metricRegistry.register(MetricNames.CHANNEL_GROUP_METRICS.getName(), channelGroupSize);
        return channelGroupSize;
    }

    @Override
    public ChannelGroupMetrics get()
    {
        return createChannelGroupMetrics();
    }
}
