package service;

import app.executor.BackgroundExecutor;
import app.executor.BackgroundExecutorQualifier;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import data.DataService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.inject.Inject;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stops the Control Center's thread pools and closes its store when the node stops.
 */
public class ServiceImpl implements Service {

    private static final Logger LOG = LoggerFactory.getLogger(ServiceImpl.class);

    /**
     * How long each thread pool may take to stop: half of it for its tasks to end, and the rest
     * after they are interrupted.
     */
    private static final long TERMINATION_SECONDS = 10;

    private final List<ExecutorService> executors;
    private final DataService dataService;

    @Inject
    public ServiceImpl(@BackgroundExecutorQualifier final ListeningScheduledExecutorService scheduler,
                       @BackgroundExecutorQualifier final ListeningExecutorService executor,
                       @BackgroundExecutor final ListeningExecutorService frontendExecutor,
                       final DataService dataService) {
        // The scheduler first, so that it starts no more tasks on the other two.
        this.executors = List.of(scheduler, executor, frontendExecutor);
        this.dataService = dataService;
    }

    @Override
    public void stop() {
        for (final ExecutorService executor : executors) {
            if (!MoreExecutors.shutdownAndAwaitTermination(executor, TERMINATION_SECONDS, TimeUnit.SECONDS)) {
                LOG.warn("A thread pool of the Control Center did not stop in time.");
            }
        }
        dataService.close();
    }
}
