/*
 * Wraps a set of client ids. getClientIds hands back the same reference that was passed in, so
 * later changes to the caller's set show through the holder.
 */
package client.request;

import annotation.NotNull2;

import java.util.Set;

/**
 * Holds a Set of ClientIds.
 */
public class ClientIdSetHolder {

	@NotNull2
	private final Set<String> clientIds;

	public ClientIdSetHolder(@NotNull2 final Set<String> clientIds){
		this.clientIds = clientIds;
	}

	@NotNull2
	public Set<String> getClientIds() {
		return this.clientIds;
	}
}
