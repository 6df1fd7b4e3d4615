package trace;

import annotation.NotNull2;

import request.Request;

/**
 * A TraceDeleteRequest is used to delete the
 * chunk file associated with the given path.
 *
 */
public class TraceDeleteRequest implements Request {
    @NotNull2
    private final String path;


    /**
     * Constructs a request.
     *
     * @param path the path of the chunk to delete.  Must
     *     not be null.
     */
    public TraceDeleteRequest(@NotNull2 final String path) {
        // Stored as given. Non-null is expected by contract and is not checked here.
        this.path = path;
    }


    @Override
    public String getName() {
        return "TraceRecordingDeleteRequest";
    }


    @NotNull2
    public String getPath() {
        return path;
    }
}
