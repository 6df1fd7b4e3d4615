/*
 * Declares the Guice map from request class to its receiver; subclasses add entries by calling
 * receivers() in their own configure.
 */
package core;

import app.request.RequestReceiver;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import request.Request;

/**
 * Registers the receiver of each request class that another node sends.
 */
public class RequestReceiverModule extends AbstractModule {

    @Override
    protected void configure() {
        // Calling receivers() here creates the map binding even when nothing is added, so an empty
        // map can still be injected.
        receivers();
    }

    /**
     * Guice merges every MapBinder made with these key and value types into one map, so each call
     * adds to the same map.
     */
    protected MapBinder<Class<? extends Request>, RequestReceiver<?>> receivers() {
        return MapBinder.newMapBinder(binder(), new TypeLiteral<Class<? extends Request>>() {
        }, new TypeLiteral<RequestReceiver<?>>() {
        });
    }
}
