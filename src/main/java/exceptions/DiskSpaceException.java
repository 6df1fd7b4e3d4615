package exceptions;

/**
 * There is not enough free disk space for a backup.
 */
public class DiskSpaceException extends Exception {

    public static final DiskSpaceException INSTANCE = new DiskSpaceException();

    private DiskSpaceException() {
        super("Not enough free disk space.", null, false, false);
    }
}
