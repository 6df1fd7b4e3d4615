/*
 * Unkeyed request describing a forced disconnect of one client. It holds the client id, whether
 * the disconnect should be clean, a SessionType, an optional reason and a timeout. Values are
 * stored as given; the annotations mark which may be null, but nothing here checks them.
 */
package client.request;

import annotation.NotNull2;
import annotation.Nullable2;

import request.Request;

import session.SessionInfo.SessionType;

/**
 * Request to force a client disconnect
 */
public class ForceClientDisconnectRequest implements Request {

	@NotNull2
	private final String clientId;
	private final boolean cleanDisconnect;
	@NotNull2
	private final SessionType session;
	/**
	 * This is the only field marked nullable, so callers reading getReason must handle null.
	 */
	@Nullable2
	private final String reason;
	/**
	 * Not range-checked; zero or negative values are kept.
	 */
	private final long timeout;

	public ForceClientDisconnectRequest(@NotNull2 final String clientId, final boolean cleanDisconnect, @NotNull2 final SessionType session, @Nullable2 final String reason, final long timeout) {
		this.clientId = clientId;
		this.cleanDisconnect = cleanDisconnect;
		this.session = session;
		this.reason = reason;
		this.timeout = timeout;
	}

	@NotNull2
	@Override
	public String getName() {
		return "ForceClientDisconnectRequest";
	}

	@NotNull2
	public String getClientId() {
		return this.clientId;
	}

	public boolean getCleanDisconnect(){
		return this.cleanDisconnect;
	}

	@Nullable2
	public String getReason(){
		return this.reason;
	}

	@NotNull2
	public SessionType getSession(){
		return this.session;
	}

	public long getTimeout(){
		return this.timeout;
	}
}
