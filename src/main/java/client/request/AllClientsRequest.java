/*
 * Request with no parameters, used through the single shared INSTANCE; the private constructor
 * stops callers from creating others.
 */
package client.request;

import request.Request;

/**
 * Request for all clients
 */
public class AllClientsRequest implements Request {

	public static final AllClientsRequest INSTANCE = new AllClientsRequest();

	private AllClientsRequest(){}

	@Override
	public String getName() {
		return "AllClientsRequest";
	}
}
