package delivery;

import annotation.NotNull;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The publishes of this node that wait to learn whether their client is connected, by message id:
 * each is told when its client is not, and is released when its publish is done either way.
 */
@LazySingleton
public class ClientConnections {

    /**
     * Told that the client of a publish is not connected.
     */
    public interface ConnectionListener {
        void onNotConnected();
    }

    private final Map<Long, ConnectionListener> listeners = new ConcurrentHashMap<>();

    public void register(final long messageId, @NotNull final ConnectionListener listener) {
        listeners.put(messageId, listener);
    }

    /**
     * The client of the publish is not connected: its listener is told and released.
     */
    public void notConnected(final long messageId) {
        final ConnectionListener listener = listeners.remove(messageId);
        if (listener != null) {
            listener.onNotConnected();
        }
    }

    public void release(final long messageId) {
        listeners.remove(messageId);
    }
}
