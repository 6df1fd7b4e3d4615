/*
 * Unkeyed request naming a client and a takeover time. Both are stored unchecked and only read
 * back through the getters.
 */
package client.request;

import request.Request;

/**
 * Request to manage the takeover of a client
 */
public class ClientTakeoverRequest implements Request {

	private final String clientId;
	/**
	 * A long whose unit this class does not fix.
	 */
	private final long takeoverTime;

	public ClientTakeoverRequest(final String clientId, final long takeoverTime) {
		this.clientId = clientId;
		this.takeoverTime = takeoverTime;
	}

	@Override
	public String getName() {
		return "ClientTakeoverRequest";
	}

	public String getClientId() {
		return this.clientId;
	}

	public long getTakeoverTime() {
		return this.takeoverTime;
	}
}
