package client.request;

import request.Request;

/**
 * Request for the disconnected clients in the cluster
 */
public class DisconnectedClientsRequest implements Request {

	/**
	 * No fields, so the private constructor leaves this the only instance.
	 */
	public static final DisconnectedClientsRequest INSTANCE = new DisconnectedClientsRequest();

	private DisconnectedClientsRequest() {}

	@Override
	public String getName() {
		return "DisconnectedClientsRequest";
	}
}
