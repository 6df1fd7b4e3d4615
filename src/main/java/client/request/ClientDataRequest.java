/*
 * Unkeyed request naming one client by id. The id is stored as given, with no null check, and is
 * exposed only through getClientId.
 */
package client.request;

import request.Request;

/**
 * Request an clients data
 */
public class ClientDataRequest implements Request {
	private final String clientId;

	public ClientDataRequest(final String clientId) {
		this.clientId = clientId;
	}

	@Override
	public String getName() {
		return "ClientDataRequest";
	}

	public String getClientId() {
		return this.clientId;
	}
}
