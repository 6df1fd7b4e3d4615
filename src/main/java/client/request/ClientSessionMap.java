/*
 * Holds session lookups per node. Each Integer key maps to a Result wrapping that entry's sessions
 * keyed by String, and the map is stored and returned as the same reference.
 */
package client.request;

import annotation.NotNull2;

import client.model.ClientSession;

import java.util.Map;

import util.Result;

/**
 * Holds sessions.
 */
public class ClientSessionMap {

	@NotNull2
	private final Map<Integer, Result<Map<String, ClientSession>>> sessionsByNode;

	public ClientSessionMap(@NotNull2 final Map<Integer, Result<Map<String, ClientSession>>> sessionsByNode){
		this.sessionsByNode = sessionsByNode;
	}

	@NotNull2
	public Map<Integer, Result<Map<String, ClientSession>>> getSessionsByNode() {
		return this.sessionsByNode;
	}
}
