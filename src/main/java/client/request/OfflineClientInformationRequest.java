/*
 * Unkeyed request selecting offline client information by an int infoType. The value is stored and
 * returned without any range check.
 */
package client.request;

import request.Request;

/**
 * Request for offline client information
 */
public class OfflineClientInformationRequest implements Request {

	private final int infoType;

	public OfflineClientInformationRequest(final int infoType) {
		this.infoType = infoType;
	}

	public int getInfoType() {
		return this.infoType;
	}

	@Override
	public String getName() {
		return "OfflineClientInformationRequest";
	}
}
