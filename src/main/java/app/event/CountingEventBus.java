/*
 * Event bus that forwards registrations and MarkerEvent posts to an internal Guava EventBus and
 * counts registrations. The class itself is that inner bus's exception handler, so subscriber
 * failures are logged.
 */
package app.event;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.SubscriberExceptionContext;
import com.google.common.eventbus.SubscriberExceptionHandler;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A MVC - EventBus implementation which is counting registrations
 *
 */
@LazySingleton
public class CountingEventBus extends EventBus implements SubscriberExceptionHandler {

    private static final Logger logger = LoggerFactory.getLogger(CountingEventBus.class);

    private final EventBus delegate;

    private final AtomicInteger registrationCount;

    public CountingEventBus() {
        this.registrationCount = new AtomicInteger();
        // Subscribers live only on this delegate, and passing this makes handleException receive
        // their exceptions.
        this.delegate = new EventBus(this);
    }

    public void post(MarkerEvent event) {
        delegate.post(event);
    }

    @Override
    public void register(Object object) {
        delegate.register(object);
        // Incremented after delegate.register returns, so a registration that throws leaves the
        // count unchanged.
        registrationCount.incrementAndGet();
    }

    @Override
    public void unregister(Object object) {
        delegate.unregister(object);
        registrationCount.decrementAndGet();
    }

    /**
     * Returns the live counter itself, so a reader sees later register and unregister changes.
     */
    public AtomicInteger getRegistrationCount() {
        return registrationCount;
    }

    @Override
    public final void handleException(Throwable thr, SubscriberExceptionContext context) {
        logger.error("Exception thrown at Event: " + context.getEvent().getClass().getCanonicalName(), thr);
    }
}
