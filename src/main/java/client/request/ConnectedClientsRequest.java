package client.request;

import request.Request;

/**
 * Request for the connected clients in the cluster
 */
public class ConnectedClientsRequest implements Request {

	/**
	 * Holds no state, so callers share this one instance.
	 */
	public static final ConnectedClientsRequest INSTANCE = new ConnectedClientsRequest();

	private ConnectedClientsRequest() {}
	@Override
	public String getName() {
		return "ConnectedClientsRequest";
	}
}
