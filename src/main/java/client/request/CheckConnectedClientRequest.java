/*
 * Keyed request carrying an immutable set of client ids to check.
 */
package client.request;

import annotation.NotNull2;

import request.KeyedRequest;

import com.google.common.collect.ImmutableSet;

/**
 * Request to check if node has active clients
 */
public class CheckConnectedClientRequest implements KeyedRequest {

	@NotNull2
	private final ImmutableSet<String> clientIds;

	public CheckConnectedClientRequest(@NotNull2 final ImmutableSet<String> clientIds) {
		this.clientIds = clientIds;
	}

	@NotNull2
	public ImmutableSet<String> getClientIds() {
		return this.clientIds;
	}

	@NotNull2
	@Override
	public String getName() {
		return "CheckConnectedClientRequest";
	}

	@NotNull2
	@Override
	public String getKey() {
		// The key is the constant request name, not derived from the ids, so every instance
		// reports the same key whatever set it carries.
		return this.getName();
	}
}
