/*
 * Wraps an ImmutableList of SessionEntry values. Because the list is immutable, anyone holding the
 * returned list cannot change it.
 */
package client.request;

import com.google.common.collect.ImmutableList;

import entry.SessionEntry;

/**
 * Holds an immutable list of session entries.
 */
public class SessionEntryList {

	private final ImmutableList<SessionEntry> entries;

	public SessionEntryList(final ImmutableList<SessionEntry> entries){
		this.entries = entries;
	}

	public ImmutableList<SessionEntry> getEntries() {
		return this.entries;
	}
}
