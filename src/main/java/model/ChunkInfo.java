package model;

import persistence.retained.ChunkState;

/**
 * A chunk of data and the state it is in.
 */
public class ChunkInfo {

    private final String chunkId;
    private final ChunkState state;

    public ChunkInfo(final String chunkId, final ChunkState state) {
        this.chunkId = chunkId;
        this.state = state;
    }

    public String getChunkId() {
        return chunkId;
    }

    public ChunkState getState() {
        return state;
    }
}
