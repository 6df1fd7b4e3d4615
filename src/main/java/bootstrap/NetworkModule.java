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
        // Through providers: an instance bound as such would have its fields injected again here.
        bind(ConfigReader.class).toProvider(node.getProvider(ConfigReader.class));
        bind(ClientSessionStore.class).toProvider(node.getProvider(ClientSessionStore.class));
        bind(ClientService.class).toProvider(node.getProvider(ClientService.class));
        bind(PublishService.class).toProvider(node.getProvider(PublishService.class));
        bind(QueueService.class).toProvider(node.getProvider(QueueService.class));
        bind(ChannelGroup.class).toInstance(new DefaultChannelGroup(GlobalEventExecutor.INSTANCE));
    }
}
