/*
 * Builds a ClientLifecycleListenerRegistryImpl over a real ExtensionManager and a stub
 * LimitProvider whose single client id maps to an embedded channel. Before each test, two
 * extensions are started, each with its own class loader that defines its own copy of Provider.
 * This lets the registry match each provider to its extension through the class loader. Removing
 * an extension through the manager must drop its provider from the registry and fire a user event
 * on the channel, unless the channel is inactive.
 */
package events.client;

import classloader.ExtensionClassLoader;

import com.hivemq.extension.sdk.api.events.client.ClientLifecycleEventListener;
import com.hivemq.extension.sdk.api.events.client.ClientLifecycleEventListenerProvider;

import extension.Extension;
import extension.ExtensionManager;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;

import lifecycle.ClientLifecycleEvents;

import limit.LimitProvider;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Registers client lifecycle listener providers of extensions and removes an extension through the
 * extension manager.
 */
class ClientLifecycleListenerRegistryTest {

    /**
     * Collects every user event that reaches the channel's handler, so tests can count and inspect
     * them.
     */
    private final List<Object> events = new CopyOnWriteArrayList<>();
    private final ExtensionManager extensionManager = new ExtensionManager();
    /**
     * Lets a test make the channel look inactive without closing it.
     */
    private volatile boolean active = true;
    private EmbeddedChannel channel;
    private ClientLifecycleListenerRegistry registry;
    private Extension first;
    private Extension second;

    @BeforeEach
    void setUp() throws Exception {
        // The handler records each user event fired through the channel's pipeline.
        channel = new EmbeddedChannel(new ChannelInboundHandlerAdapter() {
            @Override
            public void userEventTriggered(final ChannelHandlerContext ctx, final Object evt) {
                events.add(evt);
            }
        }) {
            // Closing would also clear the pipeline, so the channel is made inactive with its
            // handlers still in place.
            @Override
            public boolean isActive() {
                return active && super.isActive();
            }
        };
        // Only the id "client" resolves to the channel; any other id gives null and so counts as
        // not connected.
        registry = new ClientLifecycleListenerRegistryImpl(extensionManager, new LimitProvider() {
            @Override
            public Channel getChannel(final String clientId) {
                return "client".equals(clientId) ? channel : null;
            }

            @Override
            public boolean isConnected(final String clientId) {
                return getChannel(clientId) != null;
            }

            @Override
            public Set<Map.Entry<String, Channel>> getChannels() {
                return Set.of(Map.entry("client", channel));
            }
        });
        // Registration order, first then second, is what the first test expects to see back from
        // the listener map's keys.
        first = startExtension("first");
        second = startExtension("second");
    }

    @Test
    void removing_an_extension_removes_its_provider_and_tells_active_channels() {
        assertEquals(List.of("first", "second"), List.copyOf(registry.getListeners().keySet()));

        extensionManager.removeExtension(first);

        assertEquals(Set.of("second"), registry.getListeners().keySet());
        // Exactly one event: there is one active channel, and one extension was removed.
        assertEquals(1, events.size());
        final ClientLifecycleEvents.UserEventTriggered event =
                assertInstanceOf(ClientLifecycleEvents.UserEventTriggered.class, events.get(0));
        assertEquals("first", event.getExtensionId());
        // The event carries the removed extension's own class loader instance, not just an equal
        // one.
        assertSame(first.getClassLoader(), event.getClassLoader());
    }

    @Test
    void inactive_channel_is_skipped() {
        // The channel reports itself inactive while its handlers stay in the pipeline.
        active = false;

        extensionManager.removeExtension(first);

        assertEquals(Set.of("second"), registry.getListeners().keySet());
        // The provider is still removed, but no event goes to the inactive channel.
        assertTrue(events.isEmpty());
    }

    /**
     * Starts an extension whose own class loader loads a provider, and registers that provider.
     */
    private Extension startExtension(final String id) throws Exception {
        // Each extension gets a fresh loader, so the two Provider classes are distinct.
        final ExtensionClassLoader classLoader = new ProviderLoader();
        final Extension extension = new Extension(id, classLoader, null);
        extensionManager.addExtension(extension);
        // Loading by name through the extension's loader, and the assertSame below, confirm that
        // this loader defined the class itself rather than its parent.
        final Class<?> providerClass = Class.forName(Provider.class.getName(), true, classLoader);
        assertSame(classLoader, providerClass.getClassLoader());
        // The cast works because the provider interface comes from the shared parent loader; only
        // the Provider class itself is per-extension.
        registry.registerListener((ClientLifecycleEventListenerProvider) providerClass.getDeclaredConstructor().newInstance());
        return extension;
    }

    /**
     * A provider that does nothing; each extension loads its own copy of this class.
     */
    public static class Provider implements ClientLifecycleEventListenerProvider {

        @Override
        public ClientLifecycleEventListener getListener() {
            // Returns no listener, because the tests check only registration and removal.
            return null;
        }
    }

    /**
     * An extension class loader over the test classes that loads {@link Provider} itself instead of
     * asking its parent.
     */
    private static class ProviderLoader extends ExtensionClassLoader {

        /**
         * The folder or jar holding the compiled test classes, where Provider's class file is
         * found.
         */
        private static final URL TEST_CLASSES =
                ClientLifecycleListenerRegistryTest.class.getProtectionDomain().getCodeSource().getLocation();

        ProviderLoader() {
            // The parent is the test's own loader, so the SDK and every class other than Provider
            // resolve to the same types as in the test.
            super(new URL[]{TEST_CLASSES}, ClientLifecycleListenerRegistryTest.class.getClassLoader());
        }

        @Override
        protected Class<?> loadClass(final String name, final boolean resolve) throws ClassNotFoundException {
            // Every other name takes the normal path through the parent loader.
            if (!name.equals(Provider.class.getName())) {
                return super.loadClass(name, resolve);
            }
            // Under the per-name lock, a class already defined is returned instead of being
            // defined again, which would fail with a LinkageError.
            synchronized (getClassLoadingLock(name)) {
                final Class<?> loaded = findLoadedClass(name);
                return loaded != null ? loaded : findClass(name);
            }
        }
    }
}
