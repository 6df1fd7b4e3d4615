package trace;

import annotation.NotNull2;

import request.Request;

/**
 * A TraceListFilesRequest is used to request the file names
 * from the remote member.  The returned file names match a given
 * directory and file pattern.
 *
 */
public class TraceListFilesRequest implements Request {
    @NotNull2
    private final String directory;
    @NotNull2
    private final String pattern;


    /**
     * Constructs a request.
     *
     * @param directory the directory to search.
     *    Must not be null.
     * @param pattern the filename pattern to search.  Must
     *     not be null.
     */
    public TraceListFilesRequest(@NotNull2 final String directory,
                                 @NotNull2 final String pattern) {
        this.directory = directory;
        // Both are stored unchecked. The remote member matches file names against this directory
        // and pattern.
        this.pattern = pattern;
    }


    @Override
    public String getName() {
        // The reported name carries the TraceRecording prefix, not the class name.
        return "TraceRecordingListFilesRequest";
    }


    @NotNull2
    public String getDirectory() {
        return directory;
    }


    @NotNull2
    public String getPattern() {
        return pattern;
    }
}
