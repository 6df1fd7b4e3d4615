/*
 * Unkeyed request carrying a set of session ids. The set reference is kept and returned as passed,
 * so the caller's later changes stay visible.
 */
package client.request;

import request.Request;

import java.util.Set;

/**
 * Request for missing session ids
 */
public class MissingSessionsRequest implements Request {

	private final Set<String> sessionIds;

	public MissingSessionsRequest(final Set<String> sessionIds) {
		this.sessionIds = sessionIds;
	}

	public Set<String> getSessionIds() {
		return this.sessionIds;
	}

	@Override
	public String getName() {
		return "MissingSessionsRequest";
	}
}
