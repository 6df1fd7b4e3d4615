package consumer;

/**
 * The client id under which an extension's message consumer receives messages:
 * {@code consumer#<name>}, optionally followed by {@code #} and more.
 */
public final class ConsumerTopic {

    private ConsumerTopic() {
    }

    public static Parts parse(final String clientId) {
        final String rest = clientId.startsWith("consumer#") ? clientId.substring("consumer#".length()) : "";
        final int end = rest.indexOf('#');
        return new Parts(end < 0 ? rest : rest.substring(0, end));
    }

    public static class Parts {

        private final String name;

        Parts(final String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
