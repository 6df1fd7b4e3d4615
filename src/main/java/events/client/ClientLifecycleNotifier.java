/*
 * Runs one lifecycle callback on each registered listener provider in turn: connected and
 * disconnected pick the callback, and notify walks the registry's providers, switching the
 * thread's context class loader to each provider's own for the call and restoring it afterwards.
 */
package events.client;

import annotation.NotNull;

import com.hivemq.extension.sdk.api.events.client.ClientLifecycleEventListener;
import com.hivemq.extension.sdk.api.events.client.ClientLifecycleEventListenerProvider;

import errors.ErrorReporter;

import java.util.function.BiConsumer;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Tells the client lifecycle listeners of the extensions, in the order the extensions started, that
 * a client connected to this node or that its connection ended.
 */
@Singleton
public class ClientLifecycleNotifier {

    private final @NotNull ClientLifecycleListenerRegistry registry;

    @Inject
    public ClientLifecycleNotifier(@NotNull final ClientLifecycleListenerRegistry registry) {
        this.registry = registry;
    }

    public void connected(@NotNull final String clientId) {
        notify(clientId, ClientLifecycleEventListener::onConnect);
    }

    public void disconnected(@NotNull final String clientId) {
        notify(clientId, ClientLifecycleEventListener::onDisconnect);
    }

    private void notify(@NotNull final String clientId, @NotNull final BiConsumer<ClientLifecycleEventListener, String> event) {
        for (final ClientLifecycleEventListenerProvider provider : registry.getListeners().values()) {
            // Saved so that the finally block can put it back, whatever the listener does.
            final ClassLoader previous = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(provider.getClass().getClassLoader());
            try {
                // The provider is asked again on every event, and a null listener means that
                // extension is skipped for this event.
                final ClientLifecycleEventListener listener = provider.getListener();
                if (listener != null) {
                    event.accept(listener, clientId);
                }
            } catch (final Throwable t) {
                // Catching Throwable keeps a failing extension from stopping the listeners after
                // it; the error is only logged.
                ErrorReporter.report("Uncaught exception in the client lifecycle listener of an extension.", t);
            } finally {
                Thread.currentThread().setContextClassLoader(previous);
            }
        }
    }
}
