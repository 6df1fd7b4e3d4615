/*
 * Builds the ExtensionServices view handed to one extension. Each create call makes a new Control
 * Center service bound to the extension's class loader and a new cluster messaging service bound
 * to its id, while the event registry and consumer registry injected here are shared by every
 * extension. The returned object hands back those same instances on every getter call.
 */
package extension;

import annotation.NotNull;

import app.cluster.transport.ClusterCommunicationService;
import app.controlcenter2.ControlCenterService2;
import app.controlcenter2.ControlCenterServiceImpl;

import classloader.ExtensionClassLoader;

import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import com.hivemq.extension.sdk.api.events.EventRegistry;
import com.hivemq.extension.sdk.api.services.ExtensionServices;
import com.hivemq.extension.sdk.api.services.cluster.messaging.ClusterMessagingService;
import com.hivemq.extension.sdk.api.services.consumer.ConsumerService;
import com.hivemq.extension.sdk.api.services.controlcenter.ControlCenterService;
import com.hivemq.extension.sdk.api.services.controlcenter.parameter.ControlCenterPermission;

import extension.consumer.ConsumerRegistry;
import extension.messaging.ClusterMessagingServiceImpl;
import extension.messaging.ExtensionMessageCallbacks;

import permission.ControlCenterPermissionImpl;

import javax.inject.Inject;

/**
 * Gives each extension the node's services: its own Control Center service and cluster messaging,
 * and the event registry and consumer registry that all share.
 */
@LazySingleton
public class ExtensionServicesFactory {

    private final @NotNull ControlCenterService2 controlCenter;
    private final @NotNull EventRegistry eventRegistry;
    private final @NotNull ConsumerRegistry consumers;
    private final @NotNull ClusterCommunicationService communicationService;
    private final @NotNull ExtensionMessageCallbacks callbacks;

    @Inject
    public ExtensionServicesFactory(@NotNull final ControlCenterService2 controlCenter, @NotNull final EventRegistry eventRegistry,
                                    @NotNull final ConsumerRegistry consumers, @NotNull final ClusterCommunicationService communicationService,
                                    @NotNull final ExtensionMessageCallbacks callbacks) {
        this.controlCenter = controlCenter;
        this.eventRegistry = eventRegistry;
        this.consumers = consumers;
        this.communicationService = communicationService;
        this.callbacks = callbacks;
    }

    /**
     * Calling this twice for one extension gives two separate service sets, but their cluster
     * messaging still shares one callback slot in the callbacks store, which is keyed by extension
     * id.
     */
    public @NotNull ExtensionServices create(@NotNull final String extensionId, @NotNull final ExtensionClassLoader classLoader) {
        // Created once per create call and captured by the anonymous class below, so repeated
        // getter calls return this one instance.
        final ControlCenterService controlCenterService = new ControlCenterServiceImpl(controlCenter, classLoader);
        final ClusterMessagingService messaging = new ClusterMessagingServiceImpl(extensionId, communicationService, callbacks);
        return new ExtensionServices() {
            @Override
            public ControlCenterService getControlCenterService() {
                return controlCenterService;
            }

            @Override
            public EventRegistry getEventRegistry() {
                // The same registry instance for every extension.
                return eventRegistry;
            }

            @Override
            public ConsumerService getConsumerService() {
                // The consumer registry is also the ConsumerService, and the consumers an
                // extension adds here are dropped when that extension is removed.
                return consumers;
            }

            @Override
            public ClusterMessagingService getClusterMessagingService() {
                return messaging;
            }

            @Override
            public ControlCenterPermission createPermission(final String id, final String name, final String description) {
                // Each permission records the id of the extension that created it, whatever id the
                // extension passes in.
                return new ControlCenterPermissionImpl(id, name, description, extensionId);
            }
        };
    }
}
