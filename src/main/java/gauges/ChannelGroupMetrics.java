package gauges;

import com.codahale.metrics.Gauge;

import io.netty.channel.group.ChannelGroup;

/**
 * Gauge of the open network channels: the size of the node's channel group.
 */
public class ChannelGroupMetrics implements Gauge<Integer> {

    private final ChannelGroup channelGroup;

    public ChannelGroupMetrics(final ChannelGroup channelGroup) {
        this.channelGroup = channelGroup;
    }

    @Override
    public Integer getValue() {
        return channelGroup.size();
    }
}
