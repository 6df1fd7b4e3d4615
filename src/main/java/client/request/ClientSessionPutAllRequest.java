/*
 * Unkeyed request bundling ClientSessionReplicationRequest entries in an ImmutableSet. Entries
 * that are equal collapse into one, and the bundle cannot change after construction.
 */
package client.request;

import request.Request;

import com.google.common.collect.ImmutableSet;

/**
 * Request that puts a set of ClientSessionReplicationRequests
 */
public class ClientSessionPutAllRequest implements Request {

	private final ImmutableSet<ClientSessionReplicationRequest> sessions;

	public ClientSessionPutAllRequest(final ImmutableSet<ClientSessionReplicationRequest> sessions) {
		this.sessions = sessions;
	}

	@Override
	public String getName() {
		return "ClientSessionPutAllRequest";
	}

	public ImmutableSet<ClientSessionReplicationRequest> getSessions() {
		return this.sessions;
	}
}
