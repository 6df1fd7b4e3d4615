/*
 * Online counterpart of the offline variant: one int infoType, stored unchecked and returned as
 * given.
 */
package client.request;

import request.Request;

/**
 * Request for online client information
 */
public class OnlineClientInformationRequest implements Request {

	private final int infoType;

	public OnlineClientInformationRequest(final int infoType) {
		this.infoType = infoType;
	}

	public int getInfoType() {
		return this.infoType;
	}

	@Override
	public String getName() {
		return "OnlineClientInformationRequest";
	}
}
