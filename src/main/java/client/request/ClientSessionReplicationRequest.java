/*
 * Bucket entry carrying one client's session for replication. Timeout and filter go to the
 * BucketEntry superclass, while the client id is both a field and the key.
 */
package client.request;

import client.model.ClientSession;

import request.BucketEntry;

import filter.Filter;

/**
 * Request to replicate a client session
 */
public class ClientSessionReplicationRequest extends BucketEntry {

	private final String clientId;
	private final ClientSession session;

	public ClientSessionReplicationRequest(final long timeout, final Filter filter, final String clientId, final ClientSession session) {
		// Java requires the superclass call first, so timeout and filter are set before the id and
		// session.
		super(timeout, filter);
		this.clientId = clientId;
		this.session = session;
	}

	@Override
	public String getName() {
		return "ClientSessionReplicationRequest";
	}

	public String getClientId() {
		return this.clientId;
	}

	public ClientSession getSession() {
		return this.session;
	}

	@Override
	public String getKey() {
		return this.clientId;
	}
}
