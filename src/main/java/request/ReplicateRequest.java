package request;

/**
 * Marks a request that replicates data; it runs on the callback executor instead of a keyed lane.
 */
public interface ReplicateRequest extends Request {
}
