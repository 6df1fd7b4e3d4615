package dataimport;

/**
 * The import of data from a backup into the cluster.
 */
public interface DataImportService {

    /**
     * @return whether an import runs.
     */
    boolean isImportInProgress();
}
