/*
 * Keyed request to set a TTL on one client's session, keyed by the client id.
 */
package client.request;

import annotation.NotNull2;

import request.KeyedRequest;

import com.google.common.base.Preconditions;

/**
 * Request that updates a clients session TTL
 */
public class ClientSessionSetTTLRequest implements KeyedRequest {

	private final String clientId;
	private final long ttl;

	public ClientSessionSetTTLRequest(@NotNull2 final String clientId, final long ttl) {
		// A null id throws NullPointerException here. The ttl is stored with no range or unit
		// check, so zero or negative values pass through.
		Preconditions.checkNotNull(clientId, "Client Id must not be null");
		this.clientId = clientId;
		this.ttl = ttl;
	}

	@NotNull2
	public String getClientId() {
		return this.clientId;
	}

	public long getTtl(){
		return this.ttl;
	}

	@Override
	public String getKey() {
		return this.clientId;
	}

	@Override
	public String getName() {
		return "ClientSessionSetTTLRequest";
	}
}
