/*
 * Keyed request carrying one client's session and a timeout, keyed by the client id.
 */
package client.request;

import annotation.NotNull2;

import client.model.ClientSession;

import request.KeyedRequest;

import com.google.common.base.Preconditions;

/**
 * Request to force put a client session
 */
public class ClientSessionForcePutRequest implements KeyedRequest{

	@NotNull2
	private final String clientId;
	@NotNull2
	private final ClientSession session;
	/**
	 * Stored as given with no range check; the caller sets its unit.
	 */
	private final long timeout;

	public ClientSessionForcePutRequest(@NotNull2 final String clientId, @NotNull2 final ClientSession session, final long timeout) {
		// The session is assigned before the id check and is not checked itself. Only a null
		// client id throws NullPointerException here.
		this.session = session;
		Preconditions.checkNotNull(clientId, "Client Id must not be null");
		this.clientId = clientId;
		this.timeout = timeout;
	}

	@NotNull2
	public String getClientId() {
		return this.clientId;
	}

	public long getTimeout(){
		return this.timeout;
	}

	@NotNull2
	public ClientSession getSession() {
		return this.session;
	}

	@NotNull2
	@Override
	public String getKey() {
		return this.clientId;
	}

	@NotNull2
	@Override
	public String getName() {
		return "ClientSessionForcePutRequest";
	}
}
