/*
 * Holds the map that Guice builds from the MapBinder bindings, request class to receiver, and
 * hands it out unchanged.
 */
package core;

import app.request.RequestReceiver;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import request.Request;

import javax.inject.Inject;
import java.util.Map;

/**
 * The receiver of each request class, as {@link RequestReceiverModule} registers them.
 */
@LazySingleton
public class RequestReceiverRegistry {

    private final Map<Class<? extends Request>, RequestReceiver<?>> receivers;

    @Inject
    public RequestReceiverRegistry(final Map<Class<? extends Request>, RequestReceiver<?>> receivers) {
        // The map is kept as injected, without a copy; with MapBinder it is the map Guice
        // assembled, one receiver per request class.
        this.receivers = receivers;
    }

    public Map<Class<? extends Request>, RequestReceiver<?>> getReceivers() {
        return receivers;
    }
}
