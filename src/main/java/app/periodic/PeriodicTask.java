package app.periodic;

import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import config.ConfigReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.concurrent.TimeUnit;

/**
 * A task of the Control Center that runs again and again, at the delay in milliseconds the setting
 * {@code control-center.update.interval} gives.
 */
public abstract class PeriodicTask {

    private static final Logger LOG = LoggerFactory.getLogger(PeriodicTask.class);

    private final ListeningScheduledExecutorService executor;
    private final ConfigReader configReader;

    protected PeriodicTask(final ListeningScheduledExecutorService executor, final ConfigReader configReader) {
        this.executor = executor;
        this.configReader = configReader;
    }

    /**
     * @return what runs each time.
     */
    public abstract Runnable asRunnable();

    /**
     * Runs the task at once and then after each delay, until the executor shuts down.
     */
    public void start() {
        final long delay = configReader.getLong("control-center.update.interval");
        final Runnable task = asRunnable();
        executor.scheduleWithFixedDelay(() -> {
            // An exception that left the task would cancel all later runs.
            try {
                task.run();
            } catch (final RuntimeException e) {
                LOG.debug("A periodic task of the Control Center failed: ", e);
            }
        }, 0, delay, TimeUnit.MILLISECONDS);
    }
}
