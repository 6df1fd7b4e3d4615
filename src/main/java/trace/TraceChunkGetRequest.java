package trace;

import request.Request;

/**
 * A TraceChunkGetRequest is used to request a chunk
 * or a chunk part from the cluster.  The optional index
 * selects the chunk part to get.
 *
 */
public class TraceChunkGetRequest implements Request {
    private final String chunkId;
    /**
     * Boxed so null can mean no part index was given, which selects the whole chunk instead of one
     * part.
     */
    private final Integer index;


    /**
     * Constructs a get request.
     *
     * @param chunkId the ID of the chunk to get.
     * @param index the index of the chunk part to get.  May
     *     be null.
     */
    public TraceChunkGetRequest(final String chunkId,
                                final Integer index) {
        this.chunkId = chunkId;
        this.index = index;
    }


    @Override
    public String getName() {
        return "TraceRecordingChunkGetRequest";
    }


    public String getChunkId() {
        return chunkId;
    }


    /**
     * May return null, so callers must check before unboxing.
     */
    public Integer getIndex() {
        return index;
    }
}
