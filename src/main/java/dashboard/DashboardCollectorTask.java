package dashboard;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.List;

/**
 * The returned future fails as soon as any single fetch fails.
 */
public interface DashboardCollectorTask extends Runnable {

    /**
     * Updates the statuses of all known nodes concurrently by creating and sending a request
     * to the queues regarding this node. The resolved futures will automatically update the data.
     */
    ListenableFuture<List<Void>> collectDashboard();
}
