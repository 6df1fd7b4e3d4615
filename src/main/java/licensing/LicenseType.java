package licensing;

/**
 * The kinds of licence a node can run with.
 */
public enum LicenseType {
    TRIAL,
    CONNECTION_LIMITED,
    CPU_LIMITED,
    EXTENSION
}
