package gauges;

import com.codahale.metrics.Gauge;

import handler.HandlerFactory;

/**
 * Gauge of the message handlers that the handler factory puts in each client channel's pipeline.
 */
public class HandlerMetrics implements Gauge<Integer> {

    private final HandlerFactory handlerFactory;

    public HandlerMetrics(final HandlerFactory handlerFactory) {
        this.handlerFactory = handlerFactory;
    }

    @Override
    public Integer getValue() {
        return handlerFactory.getHandlerCount();
    }
}
