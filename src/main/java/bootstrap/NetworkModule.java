package bootstrap;

import app.publish.PublishService;
import client.ClientService;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import config.ConfigReader;
import extension.ExtensionManager;
import extension.ExtensionServicesFactory;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;
import queue.QueueService;
import session.ClientSessionStore;
import shutdown.ShutdownHooks;

/**
 * What the MQTT network front end and the extension start take from the node (its settings, the
 * session store of the clients, the services that subscribe them, publish their messages and
 * deliver messages to them, the extensions and their services, the shutdown hooks), and the group of
 * the front end's open channels.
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
        bind(ExtensionManager.class).toProvider(node.getProvider(ExtensionManager.class));
        bind(ExtensionServicesFactory.class).toProvider(node.getProvider(ExtensionServicesFactory.class));
        bind(ShutdownHooks.class).toProvider(node.getProvider(ShutdownHooks.class));
        bind(ChannelGroup.class).toInstance(new DefaultChannelGroup(GlobalEventExecutor.INSTANCE));
    }
}
