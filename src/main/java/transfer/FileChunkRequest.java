/*
 * Request that pairs a file name with the index of one chunk; this class validates neither value.
 */
package transfer;

import annotation.NotNull;
import request.Request;

/**
 * Requests one chunk of a file by its index.
 */
public class FileChunkRequest implements Request
{
    @NotNull private final String fileName;
    /**
     * No range check is made, so a negative index is stored as given.
     */
    private final int chunkIndex;

    public FileChunkRequest(@NotNull String fileName, int chunkIndex)
    {
        this.fileName = fileName;
        this.chunkIndex = chunkIndex;
    }

    @Override @NotNull public String getName()
    {
        return "FileChunkRequest";
    }

    public @NotNull String getFileName()
    {
        return fileName;
    }

    public int getChunkIndex()
    {
        return chunkIndex;
    }
}
