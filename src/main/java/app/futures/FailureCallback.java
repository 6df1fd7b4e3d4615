/*
 * Receives the failure of an asynchronous operation through a single method.
 */
package app.futures;

public interface FailureCallback
{

	void onError(Throwable t);
}
