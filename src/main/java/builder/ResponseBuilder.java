package builder;

import app.retry.ResponseAwaitingRetry;
import nodeinfo.NodeInformationRequest;

/**
 * Handles one node's answer to a {@link NodeInformationRequest} sent to every node: the sender needs
 * nothing of it but that it came; a node that does not answer in time is asked again.
 */
public class ResponseBuilder extends ResponseAwaitingRetry<Void, NodeInformationRequest> {

    public ResponseBuilder() {
        super(Void.class);
    }
}
