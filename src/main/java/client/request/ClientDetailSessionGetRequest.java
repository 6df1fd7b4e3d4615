/*
 * Keyed request naming one client, whose key is its client id.
 */
package client.request;

import request.KeyedRequest;

/**
 * Request to load session data for a client
 */
public class ClientDetailSessionGetRequest implements KeyedRequest {

	private final String clientId;

	/**
	 * Unlike the connection variant, the id is not checked, so a null id yields a null key.
	 */
	public ClientDetailSessionGetRequest(final String clientId) {
		this.clientId = clientId;
	}

	@Override
	public String getName() {
		return "ClientDetailSessionGetRequest";
	}

	@Override
	public String getKey() {
		return this.clientId;
	}

	public String getClientId() {
		return this.clientId;
	}
}
