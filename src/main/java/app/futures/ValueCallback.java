/*
 * Receives the successful value of an asynchronous operation, which may be null.
 */
package app.futures;

public interface ValueCallback<T>
{
	void call(T value);
}
