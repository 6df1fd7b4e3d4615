/*
 * Completes a Void future for a SharedPublishAvailableRequest. A not-responsible answer completes
 * it with null at once. A retry tick calls retryWith only while the sender still holds the
 * receiver node, and otherwise completes with null. A timeout is logged and passed to
 * retryAfterDelay.
 */
package app.cluster.queue;

import app.request2.SharedPublishAvailableRequest;

import app.retry.FutureRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles {@link SharedPublishAvailableRequest} responses.
 *
 */
public class PublishAvailableCallback extends FutureRequest<Void, SharedPublishAvailableRequest> {

    private static final Logger logger = LoggerFactory.getLogger(PublishAvailableCallback.class);

    @Override
    public void onNotResponsible() {

        future.set(null);

    }

    @Override
    public void onRetryTick() {

        if (sender.containsNode(receiverName)) {
            retryWith(Void.class);
        } else {
            // A missing node ends the request like a not-responsible answer, with a null result
            // instead of an error.
            future.set(null);
        }

    }

    @Override
    public void onRetry() {

        logger.trace("Client queue publish available request timed out");

        retryAfterDelay(Void.class);

    }

}
