package app.event;

/**
 * A MVC - Generic marker event which implements a singleton pattern
 *
 */
public class SingletonEventFive implements MarkerEvent {

    /**
     * Created once at class initialisation, so every post carries this same instance.
     */
    private final static SingletonEventFive INSTANCE = new SingletonEventFive();

    public static SingletonEventFive getInstance() {
        return INSTANCE;
    }

    private SingletonEventFive() {
    }
}
