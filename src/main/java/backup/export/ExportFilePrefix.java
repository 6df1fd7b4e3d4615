package backup.export;

/**
 * The prefix of the names of export files.
 */
public final class ExportFilePrefix {

    private ExportFilePrefix() {
    }

    public static String filePrefix() {
        return "export";
    }
}
