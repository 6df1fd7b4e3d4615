package session;

/**
 * Where a request about a client's session comes from.
 */
public final class SessionInfo {

    private SessionInfo() {
    }

    public enum SessionType {
        CONTROL_CENTER,
        EXTENSION
    }
}
