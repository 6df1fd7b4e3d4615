package request;

/**
 * A request about one key; the node that owns the key (or a replica of it) handles it.
 */
public interface KeyedRequest extends Request {

    String getKey();
}
