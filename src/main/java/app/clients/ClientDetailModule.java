package app.clients;

import client.request.ClientDetailConnectionGetRequest;
import client.request.ClientDetailSessionGetRequest;
import core.RequestReceiverModule;

/**
 * The receivers of the requests of the Control Center's client detail view.
 */
public class ClientDetailModule extends RequestReceiverModule {

    @Override
    protected void configure() {
        receivers().addBinding(ClientDetailSessionGetRequest.class).to(ClientDetailSessionGetHandler.class);
        receivers().addBinding(ClientDetailConnectionGetRequest.class).to(ClientDetailConnectionGetHandler.class);
    }
}
