package delivery;

/**
 * What became of a publish sent to the node that owns its client's queue.
 */
public enum ClientHandle {
    DELIVERED,
    NOT_CONNECTED,
    FAILED,
    IN_PROGRESS
}
