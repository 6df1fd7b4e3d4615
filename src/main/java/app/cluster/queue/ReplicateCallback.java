package app.cluster.queue;

import annotation.NotNull;

import app.request2.QueueSharedRemoveReplicationRequest;

import app.retry.FutureRequest;

import com.google.common.util.concurrent.SettableFuture;

import replication.ReplicationService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles {@link QueueSharedRemoveReplicationRequest} responses.
 *
 */
public class ReplicateCallback extends FutureRequest<Void, QueueSharedRemoveReplicationRequest> {

    /**
     * When this node answers not responsible, the remove is replicated through the local
     * replication service, and the request's future follows that call's result.
     */
    private static final @NotNull Logger logger = LoggerFactory.getLogger(ReplicateCallback.class);

    private final @NotNull ReplicationService replicationService;

    public ReplicateCallback(final @NotNull ReplicationService replicationService) {

        this.replicationService = replicationService;

    }

    @Override
    public void onNotResponsible() {

        future.setFuture(replicationService.replicateSharedRemove(request.getQueueId(), request.getSubscription(), request.getFilter()));

    }

    @Override
    public void onRetryTick() {

        // Repeats the same replicateSharedRemove call as onNotResponsible, but as a scheduled task. The
        // future completes with whatever that call yields.
        scheduleRetry(new ReplicateTask(future, request, replicationService));

    }

    @Override
    public void onRetry() {

        logger.trace("Client queue shared remove replicate request timed out");

        retryAfterDelay(Void.class);

    }

    /**
     * Static, so the task keeps no reference to the enclosing callback. It holds only the three
     * values run() needs.
     */
    private static class ReplicateTask implements Runnable {

        private final @NotNull SettableFuture<Void> future;
        private final @NotNull QueueSharedRemoveReplicationRequest request;
        private final @NotNull ReplicationService replicationService;

        ReplicateTask(@NotNull final SettableFuture<Void> future, @NotNull final QueueSharedRemoveReplicationRequest request, @NotNull final ReplicationService replicationService) {

            this.future = future;
            this.request = request;
            this.replicationService = replicationService;

        }

        @Override
        public void run() {

            future.setFuture(replicationService.replicateSharedRemove(request.getQueueId(), request.getSubscription(), request.getFilter()));

        }

    }

}
