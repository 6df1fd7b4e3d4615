/*
 * Completes a Void future for a put request by removing the request's message id through
 * RetainedCleaner, both on a not-responsible answer and on a retry tick. A timeout goes to
 * retryAfterDelay with Void as the type.
 */
package app.cluster.data;

import annotation.NotNull;

import app.incoming.IncomingMessageFlowPutRequest;

import app.retry.FutureRequest;

import cleanup.RetainedCleaner;

/**
 * Handles {@link IncomingMessageFlowPutRequest} responses.
 *
 */
public class DataDeleteCallback extends FutureRequest<Void, IncomingMessageFlowPutRequest> {

    private final @NotNull RetainedCleaner dataService;

    public DataDeleteCallback(final @NotNull RetainedCleaner dataService) {

        this.dataService = dataService;

    }

    @Override
    public void onNotResponsible() {

        future.setFuture(dataService.remove(request.getMessage().getId()));

    }

    @Override
    public void onRetryTick() {

        // The lambda reads the request field when it runs, not when it is scheduled.
        scheduleRetry(() -> {

            future.setFuture(dataService.remove(request.getMessage().getId()));

        });

    }

    @Override
    public void onRetry() {

        retryAfterDelay(Void.class);

    }

}
