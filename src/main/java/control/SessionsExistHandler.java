/*
 * Answers a sessions-exist request by passing the whole request to the retained store's
 * checkSessionsExist and replying ok with its result. Any exception is answered with FAILED and
 * then logged. Although it extends ResponseSender, it replies directly through the listener.
 */
package control;

import app.request.ResponseSender;
import app.request.RequestReceiver;
import client.request.SessionsExistRequest;
import annotation.NotNull2;
import store.RetainedStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import response.ResponseListener;
import response.ResponseStatus;

import javax.inject.Inject;

public class SessionsExistHandler extends ResponseSender implements RequestReceiver<SessionsExistRequest> {

    private static final Logger logger = LoggerFactory.getLogger(SessionsExistHandler.class);

    private final RetainedStore clientSessionLookup;

    @Inject
    public SessionsExistHandler(final RetainedStore clientSessionLookup) {
        this.clientSessionLookup = clientSessionLookup;
    }

    @Override
    public void receive(@NotNull2 final SessionsExistRequest request,
                       @NotNull2 final ResponseListener responseListener, @NotNull2 final String senderId) {
        try {
            // The store receives the full request object, not just its ids, so it decides which
            // fields to read.
            responseListener.respondOk(
                    clientSessionLookup.checkSessionsExist(request));
        } catch (final Exception e) {
            responseListener.respond(ResponseStatus.FAILED);
            logger.error("Exception in SessionsExistRequest handling ", e);
        }
    }
}
