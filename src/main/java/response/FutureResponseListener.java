package response;

import annotation.NotNull2;

import request.Request;

import com.google.common.util.concurrent.SettableFuture;

/**
 * The FutureResponseListener class is used to listen for the result of an
 * earlier request tracked with an SettableFuture.
 *
 */
public class FutureResponseListener<S, Q extends Request>
        implements ResponseListener {
    /**
     * Only the first completion counts. SettableFuture ignores set or setException once the future
     * is done.
     */
    private final SettableFuture<S> future;
    private final Q request;


    /**
     * Constructs a FutureResponseListener with the specified values.
     *
     * @param future the SettableFuture with which to track the
     *     request result.
     * @param request the request message sent.
     */
    public FutureResponseListener(final SettableFuture<S> future,
                                  final Q request) {
        this.future = future;
        this.request = request;
    }


    /*
     * From ResponseListener
     */

    @Override
    public <R> void respond(@NotNull2 final ResponseStatus code,
                            final R payload,
                            final int errorCode) {
        // Any status other than OK fails the future.
        if (code != ResponseStatus.OK) {

            // Failed.
            if (errorCode != 0) {
                // A nonzero error code is mapped through ResponseMessage.buildException. Zero
                // falls back to the status's own exception.
                this.future.setException(ResponseMessage.buildException(this.request,
                        errorCode,
                        code));
            } else {
                this.future.setException(code.toException());
            }
        } else {

            // Success
            this.future.set((S)payload);
        }
    }

    @Override
    public <R> void respond(final ResponseStatus code,
                            final R payload) {
        if (code != ResponseStatus.OK) {

            // Failed.
            this.future.setException(code.toException());
        } else {

            // Success
            this.future.set((S)payload);
        }
    }


    @Override
    public void respond(final ResponseStatus code) {
        if (code != ResponseStatus.OK) {

            // Failed.
            this.future.setException(code.toException());
        } else {

            // Success
            this.future.set(null);
        }
    }

    @Override
    public <R> void respondOk(final R payload) {
        // The cast is unchecked after erasure. A payload of the wrong type fails only where the
        // future's value is used as S.
        this.future.set((S)payload);
    }


    @Override
    public void acknowledge() {
        // A null result marks success with no payload.
        this.future.set(null);
    }
}
