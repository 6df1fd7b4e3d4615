/*
 * Immutable keyed record of one client connection: a persistence flag, client id, session id,
 * connection time and client info. It is keyed by client id, the same key that the disconnect and
 * session requests for that client return.
 */
package client.request;

import request.KeyedRequest;

import client.model.ClientInfo;

/**
 * Request that stored information about a newly connected client
 */
public class ClientConnectedRequest implements KeyedRequest{

	private final boolean persistent;
	private final String clientId;
	private final String sessionId;
	/**
	 * Stored unchanged; the caller sets its unit.
	 */
	private final long connectedAt;
	private final ClientInfo info;

	/**
	 * No argument is checked, so null ids or info are stored as given.
	 */
	public ClientConnectedRequest(final boolean persistent, final String clientId, final String sessionId, final long connectedAt, final ClientInfo info) {
		this.persistent = persistent;
		this.clientId = clientId;
		this.sessionId = sessionId;
		this.connectedAt = connectedAt;
		this.info = info;
	}

	@Override
	public String getName() {
		return "ClientConnectedRequest";
	}

	public boolean getPersistent() {
		return this.persistent;
	}

	public String getClientId() {
		return this.clientId;
	}

	public String getSessionId() {
		return this.sessionId;
	}

	public long getConnectedAt() {
		return this.connectedAt;
	}

	public ClientInfo getInfo() {
		return this.info;
	}

	@Override
	public String getKey() {
		return this.clientId;
	}
}
