/*
 * Routes each incoming request to the receiver registered for its exact class. Replicate requests
 * run on the callback executor. All others are submitted to the topic tree manager under a routing
 * key. A keyed request uses its key, and any other request uses its sender id. Failures inside a
 * receiver are turned into a FAILED response and reported, so the returned future tracks the task
 * that calls receive and not the outcome of the response.
 */
package app.request;

import annotation.NotNull2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.hivemq.bootstrap.ioc.lazysingleton.LazySingleton;
import core.RequestReceiverRegistry;
import errors.ErrorReporter;
import app.futures.FutureUtils;
import request.KeyedRequest;
import request.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import qualifiers.CallbackQualifier;
import request.ReplicateRequest;
import response.ResponseListener;
import response.ResponseStatus;
import topic.TopicTreeFactory;
import topic.TopicTreeManager;

import java.util.Map;

import javax.inject.Inject;

@LazySingleton
public class RequestDispatcher implements RequestProcessor {

    private final static Logger logger = LoggerFactory.getLogger(RequestDispatcher.class);

    /**
     * Keyed by concrete request class. A subclass of a registered type finds no receiver.
     */
    private final Map<Class<? extends Request>, RequestReceiver<?>> receivers;
    private final TopicTreeManager router;
    private final ListeningExecutorService executor;

    @Inject
    public RequestDispatcher(final @NotNull2 RequestReceiverRegistry requestModule,
                             final TopicTreeFactory topicTreeFactory,
                             @CallbackQualifier final @NotNull2 ListeningExecutorService executor) {
        this.receivers = requestModule.getReceivers();
        this.router = topicTreeFactory.getTopicTreeManager();
        this.executor = executor;
    }

    @Override
    public ListenableFuture<Void> process(final @NotNull2 Request request,
                                          final @NotNull2 ResponseListener responseListener,
                                          final @NotNull2 String senderId) {
        Preconditions.checkNotNull(request, "Request must not be null");
        Preconditions.checkNotNull(responseListener, "Response must not be null");
        Preconditions.checkNotNull(senderId, "Sender must not be null");

        final RequestReceiver receiver = receivers.get(request.getClass());
        // An unknown type is answered FAILED at once, and the returned future is already
        // completed, so callers do not wait.
        if (receiver == null) {
            logger.warn("There is no receiver registered for a request of type: " + request.getClass() + ".");
            responseListener.respond(ResponseStatus.FAILED);
            return Futures.immediateFuture(null);
        }
        final String routingKey;
        // For example, two unkeyed requests from the same sender get the same routing key, which
        // is their sender id.
        if (request instanceof KeyedRequest) {
            routingKey = ((KeyedRequest) request).getKey();
        } else {
            // Requests without a key are routed by their sender
            routingKey = senderId;
        }

        final ListenableFuture future;
        // The routing key computed above is not used on this path.
        if (request instanceof ReplicateRequest) {
            // Replication requests run on the callback executor instead of the topic tree
            future = FutureUtils.transformToVoid(executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        receiver.receive(request, responseListener, senderId);
                    } catch (final Throwable throwable) {
                        responseListener.respond(ResponseStatus.FAILED);
                        ErrorReporter.report("Exception during " + request.getName() + " handling.", throwable);
                    }
                }
            }), MoreExecutors.newDirectExecutorService());
        } else {
            future = router.submit(routingKey, new TopicTreeFactory.TreeTask<Void>() {
                @Override
                public Void doTask(final int hash, final ImmutableList<Integer> unmodifiableHashSet, final int l) {
                    try {
                        receiver.receive(request, responseListener, senderId);
                    } catch (final Throwable throwable) {
                        responseListener.respond(ResponseStatus.FAILED);
                        ErrorReporter.report("Exception during " + request.getName() + " handling.", throwable);
                    }
                    return null;
                }
            });
        }

        FutureUtils.ignoreResult(future);
        return future;
    }

    @Override
    public ListenableFuture<Void> drain() {
        // Delegates entirely to the topic tree manager, so requests on the executor path are not
        // included.
        return router.drain();
    }

    /**
     * Returns the registry's map as obtained in the constructor.
     */
    public Map<Class<? extends Request>, RequestReceiver<?>> getReceivers() {
        return receivers;
    }
}
