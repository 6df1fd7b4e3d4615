package exceptions;

/**
 * The transport between the nodes of the cluster cannot be set up.
 */
public class ClusterTransportException extends RuntimeException {

    public ClusterTransportException() {
        super("The cluster transport cannot be set up.");
    }
}
