package context;

import annotation.NotNull;

import app.executor.BackgroundExecutorQualifier;

import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;

import javax.inject.Inject;

/**
 * What the outputs that extensions fill share: the scheduler that times out their async calls.
 */
@LazySingleton
public class ConsumerContext {

    private final @NotNull ListeningScheduledExecutorService scheduler;

    @Inject
    public ConsumerContext(@BackgroundExecutorQualifier @NotNull final ListeningScheduledExecutorService scheduler) {
        this.scheduler = scheduler;
    }

    public @NotNull ListeningScheduledExecutorService getScheduler() {
        return scheduler;
    }
}
