package handler;

import app.connection.ConnectionCountHandler;
import app.publish.PublishService;
import client.ClientService;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.group.ChannelGroup;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import queue.QueueService;
import session.ClientSessionStore;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Stand-in for the broker's MQTT network front end, which is not part of this code base: builds
 * the pipeline of each client channel: the MQTT codec, the reader of CONNECT, the node's connection
 * counter, the handler that hands the client's packets to the node, and the writer of the
 * messages that the node sends to the client.
 */
@Singleton
public class HandlerFactory extends ChannelInitializer<Channel> {

    private final ConnectionCountHandler connectionCountHandler;
    private final ClientSessionStore sessionStore;
    private final ClientService clientService;
    private final PublishService publishService;
    private final QueueService queueService;
    private final ChannelGroup channelGroup;

    @Inject
    public HandlerFactory(final ConnectionCountHandler connectionCountHandler, final ClientSessionStore sessionStore,
                          final ClientService clientService, final PublishService publishService,
                          final QueueService queueService, final ChannelGroup channelGroup) {
        this.connectionCountHandler = connectionCountHandler;
        this.sessionStore = sessionStore;
        this.clientService = clientService;
        this.publishService = publishService;
        this.queueService = queueService;
        this.channelGroup = channelGroup;
    }

    @Override
    protected void initChannel(final Channel channel) {
        channelGroup.add(channel);
        channel.pipeline()
                .addLast("decoder", new MqttDecoder())
                .addLast("encoder", MqttEncoder.INSTANCE)
                .addLast("connect-reader", new ConnectReader())
                .addLast("connection-count", connectionCountHandler)
                .addLast("mqtt", new MqttHandler(sessionStore, clientService, publishService, queueService))
                .addLast("publish-writer", new PublishWriter());
    }

    /**
     * @return how many handlers the pipeline of each client channel holds.
     */
    public int getHandlerCount() {
        return 6;
    }
}
