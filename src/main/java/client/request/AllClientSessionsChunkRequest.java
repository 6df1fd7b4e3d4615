/*
 * Immutable keyed request pairing a session key with one ClientSession. The session key is also
 * the request key, so two requests with the same key report equal keys whatever session data they
 * hold.
 */
package client.request;

import annotation.NotNull2;

import request.KeyedRequest;

import client.model.ClientSession;

/**
 * Request to collect a chunk of client sessions
 */
public class AllClientSessionsChunkRequest implements KeyedRequest {

	@NotNull2
	private final String sessionKey;
	@NotNull2
	private final ClientSession sessionData;

	public AllClientSessionsChunkRequest(@NotNull2 final String sessionKey, @NotNull2 final ClientSession sessionData) {
		this.sessionKey = sessionKey;
		this.sessionData = sessionData;
	}

	@NotNull2
	public String getSessionKey() {
		return this.sessionKey;
	}

	@NotNull2
	public ClientSession getSessionData() {
		return this.sessionData;
	}

	@NotNull2
	@Override
	public String getName() {
		return "AllClientSessionsChunkRequest";
	}

	@NotNull2
	@Override
	public String getKey() {
		// Returns the same field as getSessionKey; there is no separate key field.
		return this.sessionKey;
	}
}
