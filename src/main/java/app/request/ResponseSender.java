/*
 * Turns a response future into one reply on a ResponseListener. A null result is acknowledged, and
 * a non-null result is sent with respondOk. A failed future, or an exception while replying,
 * results in FAILED. sendResponse registers the callback through FutureUtils.
 * sendResponseOnExecutor registers it with Guava's Futures.addCallback, so it runs on the given
 * executor.
 */
package app.request;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import errors.ErrorReporter;
import app.futures.FutureUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import response.ResponseListener;
import response.ResponseStatus;

import java.util.concurrent.Executor;

public abstract class ResponseSender {

    private static final Logger logger = LoggerFactory.getLogger(ResponseSender.class);

    protected <T> void sendResponse(final ListenableFuture<T> futureResponse,
                                    final ResponseListener responseListener,
                                    final String requestClass) {
        FutureUtils.addCallback(futureResponse, new ResponseCallback<>(responseListener, requestClass));
    }

    protected <T> void sendResponseOnExecutor(final ListenableFuture<T> futureResponse,
                                              final ResponseListener responseListener,
                                              final String requestClass, final Executor executor) {
        Futures.addCallback(futureResponse, new ResponseCallback<>(responseListener, requestClass), executor);
    }

    private static class ResponseCallback<T> implements FutureCallback<T> {

        private final ResponseListener responder;
        /**
         * Despite its name, it holds the requestClass string passed in by the send methods, and it
         * is used only in error messages.
         */
        private final String senderId;

        public ResponseCallback(final ResponseListener responder, final String senderId) {
            this.responder = responder;
            this.senderId = senderId;
        }

        @Override
        public void onSuccess(final T response) {
            try {
                // Void-typed futures complete with null, so they always take the acknowledge path.
                if (response == null) {
                    responder.acknowledge();
                } else {
                    responder.respondOk(response);
                }
            } catch (final Throwable throwable) {
                responder.respond(ResponseStatus.FAILED);
                ErrorReporter.report("Exception while sending response for " + senderId,
                        throwable);
            }
        }

        @Override
        public void onFailure(final Throwable throwable) {
            logger.error("Exception on " + senderId, throwable);
            responder.respond(ResponseStatus.FAILED);
        }
    }
}
