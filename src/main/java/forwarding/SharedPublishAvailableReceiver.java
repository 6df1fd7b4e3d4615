/*
 * Tells either the session pool or the queue service that a publish is available for a
 * subscription. The choice depends on a prefix of the subscription string. The request is
 * acknowledged only after that call returns. Any exception gives a failed status and an error log
 * instead.
 */
package forwarding;

import app.request.RequestReceiver;
import app.request.ResponseSender;
import app.request2.SharedPublishAvailableRequest;
import annotation.NotNull;
import queue.MessageQueueHandler;
import queue.QueueService;
import response.ResponseListener;
import response.ResponseStatus;

import com.google.common.base.Preconditions;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharedPublishAvailableReceiver
        extends ResponseSender
        implements RequestReceiver<SharedPublishAvailableRequest>
{

    @NotNull
    private static final Logger log = LoggerFactory.getLogger(SharedPublishAvailableReceiver.class);

    @NotNull
    private final QueueService store;
    /**
     * Gets the subscriptions that carry the prefix checked in receive.
     */
    private final MessageQueueHandler sessionPool;

    @Inject
    public SharedPublishAvailableReceiver(@NotNull QueueService store,
                                          @NotNull MessageQueueHandler sessionPool)
    {
        this.store = store;
        this.sessionPool = sessionPool;
    }

    @Override
    public void receive(@NotNull SharedPublishAvailableRequest request, @NotNull ResponseListener response, @NotNull String sender)
    {
        // Each check throws NullPointerException with its message before the try block, so a null
        // argument is never turned into a failed status.
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(response, "Response must not be null");
        Preconditions.checkNotNull(sender, "Sender must not be null");

        log.trace("Received SharedPublishAvailableReceiver");
        try
        {
            // Subscriptions with the consumer prefix go to the session pool, all others to the store
            if (request.getSubscription().startsWith("consumer#"))
            {
                this.sessionPool.onPublishAvailable(request.getSubscription());
            }
            else
            {
                this.store.onPublishAvailable(request.getSubscription());
            }
            // Reached only when the chosen handler returned normally. If acknowledge itself
            // throws, the catch below also responds with FAILED.
            response.acknowledge();
        }
        catch (Exception e)
        {
            // The response is sent before the error is logged.
            response.respond(ResponseStatus.FAILED);
            log.error("Exception while procession publish available request", e);
        }
    }
}
