package dataexport;

import backup.Level;

/**
 * How one node's part of an export, or the whole export, ended: its status, the size of the
 * backup in bytes and the node that reports it.
 */
public class ExportResult {

    private final Level status;
    private final long size;
    private final String nodeName;

    public ExportResult(final Level status, final long size, final String nodeName) {
        this.status = status;
        this.size = size;
        this.nodeName = nodeName;
    }

    public Level getStatus() {
        return status;
    }

    public long getSize() {
        return size;
    }

    public String getNodeName() {
        return nodeName;
    }
}
