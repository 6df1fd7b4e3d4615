package files;

import com.google.common.collect.ImmutableMap;

/**
 * The files of one node that a listing matched: their names and sizes in bytes.
 */
public class FileListing {

    private final ImmutableMap<String, Long> files;
    private final String node;
    private final long timestamp;
    private final ListingStatus status;

    /**
     * @param timestamp when the node listed its files, 0 for no listing.
     */
    public FileListing(final ImmutableMap<String, Long> files, final String node, final long timestamp, final ListingStatus status) {
        this.files = files;
        this.node = node;
        this.timestamp = timestamp;
        this.status = status;
    }

    public ImmutableMap<String, Long> getFiles() {
        return files;
    }

    public String getNode() {
        return node;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public ListingStatus getStatus() {
        return status;
    }
}
