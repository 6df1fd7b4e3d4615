package bootstrap;

import client.ClientService;
import com.google.inject.AbstractModule;
import com.google.inject.Injector;
import config.ConfigReader;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;
import session.ClientSessionStore;

/**
 * What the MQTT network front end takes from the node (its settings, the session store of the
 * clients and the service that subscribes them), and the group of the front end's open channels.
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
        bind(ChannelGroup.class).toInstance(new DefaultChannelGroup(GlobalEventExecutor.INSTANCE));
    }
}
