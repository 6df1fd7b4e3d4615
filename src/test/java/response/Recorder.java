/*
 * Completes a future with the first status reported, while each respond that carries a payload
 * stores it; status() waits up to five seconds, so a handler that never answers fails the test.
 */
package response;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the first answer of a handler, which may come on another thread.
 */
public class Recorder implements ResponseListener {

    private final CompletableFuture<ResponseStatus> status = new CompletableFuture<>();
    /**
     * Volatile, so a payload written on a handler thread is visible to the test thread.
     */
    public volatile Object payload;

    public ResponseStatus status() throws Exception {
        return status.get(5, TimeUnit.SECONDS);
    }

    @Override
    public <R> void respond(final ResponseStatus code, final R payload, final int errorCode) {
        respond(code, payload);
    }

    @Override
    public <R> void respond(final ResponseStatus code, final R payload) {
        this.payload = payload;
        status.complete(code);
    }

    @Override
    public void respond(final ResponseStatus code) {
        status.complete(code);
    }

    @Override
    public <R> void respondOk(final R payload) {
        respond(ResponseStatus.OK, payload);
    }

    @Override
    public void acknowledge() {
        status.complete(ResponseStatus.OK);
    }
}
