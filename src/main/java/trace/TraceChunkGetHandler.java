package trace;

import annotation.NotNull2;
import app.request.RequestReceiver;
import response.ResponseListener;
import response.ResponseStatus;

import javax.inject.Inject;
import java.io.IOException;

/**
 * Answers with a part of a recording of this node, or with null if it has no such recording.
 */
public class TraceChunkGetHandler implements RequestReceiver<TraceChunkGetRequest> {

    private final TraceChunks chunks;

    @Inject
    public TraceChunkGetHandler(final TraceChunks chunks) {
        this.chunks = chunks;
    }

    @Override
    public void receive(@NotNull2 final TraceChunkGetRequest request, @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        try {
            responseListener.respondOk(chunks.read(request.getChunkId(), request.getIndex()));
        } catch (final IOException e) {
            responseListener.respond(ResponseStatus.FAILED);
        }
    }
}
