package client.model;

import annotation.Nullable;

/**
 * The answer of the node that owns a client's session to the lookup of the client detail view.
 */
public class ClientDetailSessionWrapper {

    @Nullable
    private final ClientSession session;

    public ClientDetailSessionWrapper(@Nullable final ClientSession session) {
        this.session = session;
    }

    /**
     * @return the session; null if the client has none.
     */
    @Nullable
    public ClientSession getSession() {
        return session;
    }
}
