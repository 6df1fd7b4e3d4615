/*
 * Handles one request type and answers through the given listener.
 */
package app.request;

import annotation.NotNull2;
import response.ResponseListener;

public interface RequestReceiver<E> {

    void receive(@NotNull2 E request, @NotNull2 ResponseListener responseListener, @NotNull2 String senderId);
}
