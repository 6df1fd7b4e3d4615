/*
 * Guava event bus that dispatches BusEvent instances to registered Vaadin components and keeps a
 * running count of register and unregister calls. Subscriber exceptions go to a static handler
 * that logs them, so they do not propagate to the poster.
 */
package app.event;

import annotation.NotNull;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.SubscriberExceptionContext;
import com.vaadin.ui.Component;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import ui.scope.UIScoped;

/**
 * A UI related EventBus implementation which is NOT singleton
 *
 */
@UIScoped
public class ComponentEventBus extends EventBus {

    private static final Logger logger = LoggerFactory.getLogger(ComponentEventBus.class);

    /**
     * Counts calls, not distinct components: registering one component twice adds two.
     */
    private final AtomicInteger registrationCount;

    public ComponentEventBus() {
        super(ComponentEventBus::handleException);
        this.registrationCount = new AtomicInteger();
    }

    public void post(@NotNull BusEvent event) {
        super.post(event);
    }

    public void registerComponent(@NotNull Component component) {
        // Registration happens before counting, so if super.register throws, the count is
        // unchanged.
        super.register(component);
        registrationCount.incrementAndGet();
    }

    public void unregisterComponent(@NotNull Component component) {
        super.unregister(component);
        registrationCount.decrementAndGet();
    }

    int getRegistrationCount() {
        return registrationCount.get();
    }

    private static void handleException(@NotNull Throwable e, @NotNull SubscriberExceptionContext context) {
        Preconditions.checkNotNull(e);
        Preconditions.checkNotNull(context);
        // getCanonicalName is null for anonymous or local event classes, and that then logs as
        // "null".
        logger.error("Exception thrown at Event: " + context.getEvent().getClass().getCanonicalName(), e);
    }
}
