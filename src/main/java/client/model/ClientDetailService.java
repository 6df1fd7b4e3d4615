package client.model;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Looks up the details of a client for the client detail view.
 */
public interface ClientDetailService {

    /**
     * @return the details; the future fails if the client has no session.
     */
    ListenableFuture<ClientDetails> getClientDetails(String clientId);

    /**
     * @param clientId        the client.
     * @param sessionClientId the client id of its session, whose owner answers.
     * @return the session with the details of its connection.
     */
    ListenableFuture<ClientSession> fetchDetails(String clientId, String sessionClientId);
}
