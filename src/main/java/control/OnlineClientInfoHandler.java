/*
 * Answers a request for online client information by wrapping whatever the retained store's
 * lookupClients returns for the requested info type in a ClientInfoList and replying ok. Any
 * exception is logged and answered with FAILED.
 */
package control;

import app.request.RequestReceiver;
import client.model.ClientInfoList;
import client.request.OnlineClientInformationRequest;
import annotation.NotNull2;
import store.RetainedStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import response.ResponseListener;
import response.ResponseStatus;

import javax.inject.Inject;

public class OnlineClientInfoHandler implements RequestReceiver<OnlineClientInformationRequest> {

    private static final Logger logger = LoggerFactory.getLogger(OnlineClientInfoHandler.class);

    private final RetainedStore clientSessionLookup;

    @Inject
    public OnlineClientInfoHandler(final RetainedStore clientSessionLookup) {
        this.clientSessionLookup = clientSessionLookup;
    }

    @Override
    public void receive(@NotNull2 final OnlineClientInformationRequest request,
                       @NotNull2 final ResponseListener responseListener, @NotNull2 final String senderId) {
        try {
            // Unlike the offline handler, no ownership filter is applied: every entry the lookup
            // returns goes into the reply, and the sender id is ignored.
            final ClientInfoList onlineClientList =
                    new ClientInfoList(clientSessionLookup.lookupClients(request.getInfoType()));
            responseListener.respondOk(onlineClientList);
        } catch (final Exception e) {
            logger.error("Exception in online client information request.", e);
            responseListener.respond(ResponseStatus.FAILED);
        }

    }
}
