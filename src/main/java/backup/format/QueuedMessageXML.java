package backup.format;

/**
 * The names that the export files give to queued messages.
 */
public final class QueuedMessageXML {

    private QueuedMessageXML() {
    }

    /**
     * The kind of a queued message: a PUBLISH, or a PUBREL of a QoS 2 flow that is not complete.
     */
    public enum QueuedMessageType {
        PUBLISH("PUBLISH"), PUBREL("PUBREL");

        private final String name;

        QueuedMessageType(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
