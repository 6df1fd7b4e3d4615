package cleanup;

import com.google.common.collect.ImmutableList;
import incoming.IncomingMessage;

/**
 * The messages polled from a topic's incoming flow, in the order they came in.
 */
public class CleanupResult {

    private final ImmutableList<IncomingMessage> messages;

    public CleanupResult(final ImmutableList<IncomingMessage> messages) {
        this.messages = messages;
    }

    public ImmutableList<IncomingMessage> getMessages() {
        return messages;
    }
}
