/*
 * Passes the chunk id to TraceChunks.cleanUp and answers OK with its result: true only when a
 * chunk was registered and its temporary file was deleted. It answers FAILED when deletion throws
 * an IOException.
 */
package trace;

import annotation.NotNull2;
import app.request.RequestReceiver;
import response.ResponseListener;
import response.ResponseStatus;

import javax.inject.Inject;
import java.io.IOException;

/**
 * Deletes the temporary chunk of a recording that another node has read.
 */
public class TraceChunkCleanUpHandler implements RequestReceiver<TraceChunkCleanUpRequest> {

    private final TraceChunks chunks;

    @Inject
    public TraceChunkCleanUpHandler(final TraceChunks chunks) {
        this.chunks = chunks;
    }

    @Override
    public void receive(@NotNull2 final TraceChunkCleanUpRequest request, @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        try {
            // cleanUp drops the chunk's entry before it deletes the file, so even after a failure
            // a later read of the same id copies the recording afresh.
            responseListener.respondOk(chunks.cleanUp(request.getChunkId()));
        } catch (final IOException e) {
            responseListener.respond(ResponseStatus.FAILED);
        }
    }
}
