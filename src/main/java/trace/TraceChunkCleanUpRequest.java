package trace;

import annotation.NotNull2;

import request.Request;

/**
 * A TraceChunkCleanUpRequest is used to clean-up a temporary chunk.
 *
 */
public class TraceChunkCleanUpRequest implements Request {
    @NotNull2
    private final String chunkId;


    /**
     * Constructs a clean-up request.
     *
     * @param chunkId the ID of the chunk to clean up.  Must not be null.
     */
    public TraceChunkCleanUpRequest(@NotNull2 final String chunkId) {
        // Stored as given. Non-null is expected by contract and is not checked here.
        this.chunkId = chunkId;
    }


    /**
     * The reported name carries the TraceRecording prefix rather than the class name.
     */
    @Override
    public String getName() {
        return "TraceRecordingChunkCleanUpRequest";
    }


    @NotNull2
    public String getChunkId() {
        return chunkId;
    }
}
