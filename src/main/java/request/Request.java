package request;

/**
 * A request that one node sends to another.
 */
public interface Request {

    /**
     * @return the name of the request, used in logs and error messages.
     */
    String getName();
}
