/*
 * Immutable keyed record of a client disconnect, holding the client and session ids, whether the
 * disconnect was clean, and its time. It is keyed by the client id.
 */
package client.request;

import request.KeyedRequest;

/**
 * Request about a disconnected client
 */
public class ClientDisconnectedRequest implements KeyedRequest {

	private final String clientId;
	private final String sessionId;
	/**
	 * Passed through as given; this class attaches no behaviour to either value.
	 */
	private final boolean cleanDisconnect;
	/**
	 * Stored unchanged in whatever unit the caller supplied.
	 */
	private final long disconnectedAt;

	public ClientDisconnectedRequest(final String clientId, final String sessionId, final boolean cleanDisconnect, final long disconnectedAt) {
		this.clientId = clientId;
		this.sessionId = sessionId;
		this.cleanDisconnect = cleanDisconnect;
		this.disconnectedAt = disconnectedAt;
	}

	@Override
	public String getName() {
		return "ClientDisconnectedRequest";
	}

	public String getClientId() {
		return this.clientId;
	}

	public String getSessionId() {
		return this.sessionId;
	}

	public boolean getCleanDisconnect() {
		return this.cleanDisconnect;
	}

	public long getDisconnectedAt() {
		return this.disconnectedAt;
	}

	@Override
	public String getKey() {
		return this.clientId;
	}
}
