/*
 * On a not-responsible answer or a retry tick, the future takes on the CleanupResult of cleaning
 * up the request's topic through RetainedCleaner. A timeout calls retryAfterDelay with
 * CleanupResult as the type.
 */
package app.cluster.data;

import annotation.NotNull;

import app.incoming.IncomingMessageFlowPollAllRequest;

import app.retry.FutureRequest;

import cleanup.CleanupResult;
import cleanup.RetainedCleaner;

public class DataFetchCallback extends FutureRequest<CleanupResult, IncomingMessageFlowPollAllRequest> {

    private final @NotNull RetainedCleaner dataService;

    public DataFetchCallback(final @NotNull RetainedCleaner dataService) {

        this.dataService = dataService;

    }

    @Override
    public void onNotResponsible() {

        future.setFuture(dataService.cleanUp(request.getTopic()));

    }

    @Override
    public void onRetryTick() {

        scheduleRetry(() -> {

            // Same cleanUp call as in onNotResponsible, deferred into the task given to
            // scheduleRetry.
            future.setFuture(dataService.cleanUp((request).getTopic()));

        });

    }

    @Override
    public void onRetry() {

        retryAfterDelay(CleanupResult.class);

    }

}
