/*
 * Entry point that accepts any request together with its listener and sender, and exposes drain to
 * wait for the work that has been queued.
 */
package app.request;

import annotation.NotNull2;
import com.google.common.util.concurrent.ListenableFuture;
import request.Request;
import response.ResponseListener;

public interface RequestProcessor {

    @NotNull2 ListenableFuture<Void> process(@NotNull2 Request request, @NotNull2 ResponseListener responseListener,
                                             @NotNull2 String senderId);

    ListenableFuture<Void> drain();
}
