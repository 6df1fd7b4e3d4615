package handler;

import app.connection.ConnectionCountHandler;
import app.publish.PublishService;
import client.ClientService;
import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.hivemq.bootstrap.netty.NettyConfiguration;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.group.ChannelGroup;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.traffic.GlobalTrafficShapingHandler;
import io.netty.handler.traffic.TrafficCounter;
import metrics.MetricNames;
import queue.QueueService;
import session.ClientSessionStore;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Stand-in for the broker's MQTT network front end, which is not part of this code base: builds
 * the pipeline of each client channel: the counter of its bytes, the MQTT codec, the reader of
 * CONNECT, the node's connection counter, the handler that hands the client's packets to the node,
 * and the writer of the messages that the node sends to the client. It keeps the network layer's
 * metrics: the PUBLISH packets received and sent, the bytes read and written, in total and per
 * second.
 */
@Singleton
public class HandlerFactory extends ChannelInitializer<Channel> {

    /**
     * The largest packet that MQTT can encode (256 MB); the codec's own default refuses 8 KB.
     */
    private static final int MAX_REMAINING_LENGTH = 268_435_455;

    private final ConnectionCountHandler connectionCountHandler;
    private final ClientSessionStore sessionStore;
    private final ClientService clientService;
    private final PublishService publishService;
    private final QueueService queueService;
    private final ChannelGroup channelGroup;
    private final Counter incomingPublishes;
    private final Counter outgoingPublishes;
    private final GlobalTrafficShapingHandler traffic;

    @Inject
    public HandlerFactory(final ConnectionCountHandler connectionCountHandler, final ClientSessionStore sessionStore,
                          final ClientService clientService, final PublishService publishService,
                          final QueueService queueService, final ChannelGroup channelGroup,
                          final NettyConfiguration configuration, final MetricRegistry metricRegistry) {
        this.connectionCountHandler = connectionCountHandler;
        this.sessionStore = sessionStore;
        this.clientService = clientService;
        this.publishService = publishService;
        this.queueService = queueService;
        this.channelGroup = channelGroup;
        this.incomingPublishes = metricRegistry.counter(MetricNames.COUNTER_SNAPSHOT.getName());
        this.outgoingPublishes = metricRegistry.counter(MetricNames.COUNTER_SNAPSHOT_TWO.getName());
        // no limits are set: it only counts the bytes of all client channels
        this.traffic = new GlobalTrafficShapingHandler(configuration.getChildEventLoopGroup().next());
        final TrafficCounter counter = traffic.trafficCounter();
        metricRegistry.register(MetricNames.LONG_GAUGE.getName(), (Gauge<Long>) counter::cumulativeReadBytes);
        metricRegistry.register(MetricNames.LONG_GAUGE_TWO.getName(), (Gauge<Long>) counter::cumulativeWrittenBytes);
        metricRegistry.register(MetricNames.INTEGER_GAUGE.getName(), (Gauge<Long>) counter::lastReadThroughput);
        metricRegistry.register(MetricNames.INTEGER_GAUGE_TWO.getName(), (Gauge<Long>) counter::lastWriteThroughput);
    }

    @Override
    protected void initChannel(final Channel channel) {
        channelGroup.add(channel);
        channel.pipeline()
                .addLast("traffic", traffic)
                .addLast("decoder", new MqttDecoder(MAX_REMAINING_LENGTH))
                .addLast("encoder", MqttEncoder.INSTANCE)
                .addLast("connect-reader", new ConnectReader())
                .addLast("connection-count", connectionCountHandler)
                .addLast("mqtt", new MqttHandler(sessionStore, clientService, publishService, queueService, incomingPublishes))
                .addLast("publish-writer", new PublishWriter(outgoingPublishes));
    }

    /**
     * @return how many handlers the pipeline of each client channel holds.
     */
    public int getHandlerCount() {
        return 7;
    }
}
