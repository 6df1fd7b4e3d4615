package app.services;

import java.util.Objects;

/**
 * A topic filter as a value, as a {@link TopicWrapper} holds it.
 */
public class Topic {

    private final String value;

    public Topic(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof Topic && value.equals(((Topic) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value);
    }
}
