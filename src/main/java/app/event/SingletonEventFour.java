package app.event;

/**
 * A MVC - Generic marker event which implements a singleton pattern
 *
 */
public class SingletonEventFour implements MarkerEvent {

    /**
     * Created once at class initialisation, so every post carries this same instance.
     */
    private final static SingletonEventFour INSTANCE = new SingletonEventFour();

    public static SingletonEventFour getInstance() {
        return INSTANCE;
    }

    private SingletonEventFour() {
    }
}
