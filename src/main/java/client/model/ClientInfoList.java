package client.model;

import com.google.common.collect.ImmutableSet;

/**
 * The clients that one node knows, as it answers a request for client information.
 */
public class ClientInfoList {

    private final ImmutableSet<ClientInfo> clients;

    public ClientInfoList(final ImmutableSet<ClientInfo> clients) {
        this.clients = clients;
    }

    public ImmutableSet<ClientInfo> getClients() {
        return clients;
    }
}
