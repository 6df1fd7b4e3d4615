/*
 * Keyed request for one client's connection details, keyed by the client id.
 */
package client.request;

import annotation.NotNull2;

import request.KeyedRequest;

import com.google.common.base.Preconditions;

/**
 * Request to load connection data for a client
 */
public class ClientDetailConnectionGetRequest implements KeyedRequest {

	private final String clientId;

	public ClientDetailConnectionGetRequest(@NotNull2 final String clientId) {
		// A null id fails fast with NullPointerException, so getKey and getClientId never return
		// null on a built instance.
		Preconditions.checkNotNull(clientId, "Client-ID must not be null");
		this.clientId = clientId;
	}

	@Override
	public String getName() {
		return "ClientDetailConnectionGetRequest";
	}

	@Override
	public String getKey() {
		return this.clientId;
	}

	public String getClientId() {
		return this.clientId;
	}
}
