package backup;

/**
 * Reports only this node's own export, not a cluster-wide one.
 */
public interface ExportStateQuery {

    /**
     * Query an export state
     *
     * @return true, if local export is running
     */
    boolean isLocalExportRunning();
}
