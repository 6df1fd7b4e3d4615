/*
 * Keyed request for one client's session, keyed by the client id, with a flag for whether details
 * are wanted.
 */
package client.request;

import request.KeyedRequest;

/**
 * Request to load session data for a client
 */
public class ClientSessionGetRequest implements KeyedRequest {

	private final String clientId;
	private final boolean withDetails;

	/**
	 * This form defaults withDetails to true, so new ClientSessionGetRequest(id) equals the
	 * two-argument form with true.
	 */
	public ClientSessionGetRequest(final String clientId) {
		this.clientId = clientId;
		this.withDetails = true;
	}

	public ClientSessionGetRequest(final String clientId, final boolean withDetails){
		this.clientId = clientId;
		this.withDetails = withDetails;
	}

	@Override
	public String getName() {
		return "ClientSessionGetRequest";
	}

	public String getClientId() {
		return this.clientId;
	}

	public boolean getWithDetails(){
		return this.withDetails;
	}

	@Override
	public String getKey() {
		return this.clientId;
	}
}
