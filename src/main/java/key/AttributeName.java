package key;

/**
 * The name that a client's attributes are held under: its client id, whose owner holds them.
 */
public class AttributeName {

    private final String name;

    public AttributeName(final String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
