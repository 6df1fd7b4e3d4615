/*
 * Answers a request for a set of session ids by handing them to the retained store's
 * lookupSessions and sending the result through the inherited sendResponse. If anything in the
 * lookup or the send throws, the listener gets FAILED and the exception is logged.
 */
package control;

import app.request.ResponseSender;
import app.request.RequestReceiver;
import client.request.MissingSessionsRequest;
import annotation.NotNull2;
import store.RetainedStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import response.ResponseListener;
import response.ResponseStatus;

import javax.inject.Inject;

public class MissingSessionReceiver extends ResponseSender implements RequestReceiver<MissingSessionsRequest> {

    private static final Logger logger = LoggerFactory.getLogger(MissingSessionReceiver.class);

    private final RetainedStore clientSessionLookup;

    @Inject
    public MissingSessionReceiver(final RetainedStore clientSessionLookup) {
        this.clientSessionLookup = clientSessionLookup;
    }

    @Override
    public void receive(@NotNull2 final MissingSessionsRequest request,
                       @NotNull2 final ResponseListener responseListener, @NotNull2 final String senderId) {
        // The sender id plays no part; the reply depends only on the requested session ids.
        // Because sendResponse is inside the try, an exception raised while replying is also
        // answered with FAILED.
        try {
            // The third argument names the request in the log of a failed reply.
            sendResponse(clientSessionLookup.lookupSessions(request.getSessionIds()), responseListener,
                    request.getName());
        } catch (final Exception e) {
            responseListener.respond(ResponseStatus.FAILED);
            logger.error("Exception in missing session receiver ", e);

        }
    }
}
