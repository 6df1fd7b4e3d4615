package clientstate;

/**
 * What the owner of a client id knows of the client's subscriptions when a message for it
 * arrives: whether one of them is shared.
 */
public class Subscription {

    private final boolean shared;

    public Subscription(final boolean shared) {
        this.shared = shared;
    }

    public boolean isShared() {
        return shared;
    }
}
