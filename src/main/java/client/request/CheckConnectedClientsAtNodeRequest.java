/*
 * Counterpart of the keyed check request, carrying the same immutable client id set. It implements
 * only Request, so it exposes no key and needs none for routing by id.
 */
package client.request;

import annotation.NotNull2;

import request.Request;

import com.google.common.collect.ImmutableSet;

/**
 * Request to check if node has active clients
 */
public class CheckConnectedClientsAtNodeRequest implements Request {

	@NotNull2
	private final ImmutableSet<String> clientIds;

	public CheckConnectedClientsAtNodeRequest(@NotNull2 final ImmutableSet<String> clientIds) {
		this.clientIds = clientIds;
	}

	@NotNull2
	public ImmutableSet<String> getClientIds() {
		return this.clientIds;
	}

	@Override
	public String getName() {
		return "CheckConnectedClientsAtNodeRequest";
	}
}
