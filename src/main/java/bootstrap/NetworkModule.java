package bootstrap;

import app.publish.PublishService;
import client.ClientService;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import config.ConfigReader;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;
import queue.QueueService;
import session.ClientSessionStore;

/**
 * What the MQTT network front end takes from the node (its settings, the session store of the
 * clients, and the services that subscribe them, publish their messages and deliver messages to
 * them), and the group of the front end's open channels.
 */
class NetworkModule extends AbstractModule {

    private final Injector node;

    NetworkModule(final Injector node) {
        this.node = node;
    }

    @Override
    protected void configure() {
        bind(ConfigReader.class).toInstance(node.getInstance(ConfigReader.class));
        bind(ClientSessionStore.class).toInstance(node.getInstance(ClientSessionStore.class));
        bind(ClientService.class).toInstance(node.getInstance(ClientService.class));
        bind(PublishService.class).toInstance(node.getInstance(PublishService.class));
        bind(QueueService.class).toInstance(node.getInstance(QueueService.class));
        bind(ChannelGroup.class).toInstance(new DefaultChannelGroup(GlobalEventExecutor.INSTANCE));
    }
}
