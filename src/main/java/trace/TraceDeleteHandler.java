/*
 * Resolves the request path through the trace folder, drops any reading copy, deletes the
 * recording file and removes its name from the registry. It answers an empty OK, or FAILED.
 */
package trace;

import annotation.NotNull2;
import app.request.RequestReceiver;
import registry.NodeRegistry;
import response.ResponseListener;
import response.ResponseStatus;

import javax.inject.Inject;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Deletes a recording from this node's trace folder, and its name from the node registry.
 */
public class TraceDeleteHandler implements RequestReceiver<TraceDeleteRequest> {

    private final TraceFolder folder;
    private final TraceChunks chunks;
    private final NodeRegistry registry;

    @Inject
    public TraceDeleteHandler(final TraceFolder folder, final TraceChunks chunks, final NodeRegistry registry) {
        this.folder = folder;
        this.chunks = chunks;
        this.registry = registry;
    }

    @Override
    public void receive(@NotNull2 final TraceDeleteRequest request, @NotNull2 final ResponseListener responseListener,
                        @NotNull2 final String senderId) {
        final File recording = folder.recording(request.getPath());
        // When the folder resolves no file for the path, nothing is touched.
        if (recording == null) {
            responseListener.respond(ResponseStatus.FAILED);
            return;
        }
        try {
            // The result is ignored, since having no chunk is normal; the chunk goes first so that
            // no copy outlives its recording.
            chunks.cleanUp(request.getPath());
            // A file that is already gone still counts as success, so a repeated delete also
            // answers OK.
            Files.deleteIfExists(recording.toPath());
            registry.removeName(request.getPath());
            responseListener.respondOk(null);
        } catch (final IOException e) {
            // An IOException here can leave the chunk removed while the file and its registry name
            // remain.
            responseListener.respond(ResponseStatus.FAILED);
        }
    }
}
